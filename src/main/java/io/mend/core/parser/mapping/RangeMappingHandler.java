package io.mend.core.parser.mapping;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Class handling MappingHandler service of delegating mapping to another mapper, but adding range mapping functionality
 * based on a RangeMapper in front of delegated mapping mechanism.
 * @param <T> - node type of AST
 */
public class RangeMappingHandler<T> implements MappingHandler<T> {

    //-----------------------------------------------------------------------------------------------------------------
    private final MappingHandler<T> mappingHandler;
    /**
     * Applied after the delegate, translating its positions from modified-code coordinates back
     * into the original coordinates.
     */
    private final RangeMapper rangeMapper;
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    public RangeMappingHandler(final MappingHandler<T> mappingHandler,
                               final RangeMapper rangeMapper) {

        this.mappingHandler = mappingHandler;
        this.rangeMapper = rangeMapper;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides ArRange from AST-specific node object
     *
     * @param node   - node of AST
     * @return range
     */
    @Override
    public ArRange getArRange(T node) {
        // The delegate must return a non-null range, or the call below throws.
        ArRange range = mappingHandler.getArRange(node);

        // Each end is converted on its own, so an unmapped end yields a range with a null position
        // instead of an exception.
        return ArRange.of(
            rangeMapper.convertPosition(range.getStart()),
            rangeMapper.convertPosition(range.getEnd())
        );
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides start position from AST-specific node object
     *
     * @param node   - node of AST
     * @return position
     */
    @Override
    public ArPosition getStartPosition(T node) {
        // A null delegate position throws inside convertPosition rather than being passed through.
        return rangeMapper.convertPosition(
            mappingHandler.getStartPosition(node)
        );
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides end position from AST-specific node object
     *
     * @param node   - node of AST
     * @return position
     */
    @Override
    public ArPosition getEndPosition(T node) {
        return rangeMapper.convertPosition(
            mappingHandler.getEndPosition(node)
        );
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides source code snippet from AST-specific node object
     *
     * @param node   - node of AST
     * @return source code snippet
     */
    @Override
    public String getSourcesSnippet(T node) {
        // The snippet is not remapped; it comes from whatever text the delegate holds.
        return mappingHandler.getSourcesSnippet(node);
    }
    //-----------------------------------------------------------------------------------------------------------------
}
//----------------------------------------------------------------------------------------------------------------------
