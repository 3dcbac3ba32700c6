/*
 * Estimates sizeof in bytes for C/C++ qualType spellings by parsing them and combining fixed
 * primitive sizes, a configurable size of long, a fixed 8-byte pointer size and the fields of
 * registered struct, union, enum and typedef definitions. Callers register definitions first, then
 * ask for sizes; results other than -1 are memoized, so a size stays fixed once computed. The
 * recursive helpers share a depth counter capped at ten. They yield 0 when a size cannot be
 * derived, as for templates or unparsable spellings, and -1 when a name cannot be resolved. Struct
 * sizes ignore alignment padding.
 */
package io.mend.analysis.cpp.core.symtab;

import io.mend.analysis.cpp.core.clang.CppAstUtil;
import io.mend.analysis.cpp.core.clang.QualTypeAstNodeType;
import io.mend.analysis.cpp.core.clang.QualTypeParsing;
import io.mend.core.parser.AstNode;
import io.mend.core.util.Ptr;
import io.mend.core.util.StringCanonifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SizeOfUtils {

	private static final Pattern COMPLEX_PATTERN = Pattern.compile("\\b_Complex\\b");
	private static final Pattern LONG_PATTERN = Pattern.compile("\\blong\\b");
	private static final Pattern DOUBLE_PATTERN = Pattern.compile("\\bdouble\\b");
	private static final Pattern CHAR_PATTERN = Pattern.compile("\\bchar\\b");
	private static final Pattern SHORT_PATTERN = Pattern.compile("\\bshort\\b");
	private static final Pattern INT_PATTERN = Pattern.compile("\\bint\\b");
	private static final Pattern FLOAT_PATTERN = Pattern.compile("\\bfloat\\b");
	private static final Pattern BOOL_PATTERN = Pattern.compile("\\b(?:bool|_Bool)\\b");

	/**
	 * Pointers, references, function types and arrays without a constant dimension all count as 8
	 * bytes.
	 */
	private static final long PTR_SIZE = 8;
	private static final int MAX_CALL_DEPTH = 10;

	/**
	 * Seeded from the constructor map and filled by computeSizeOf; the typedef and lookup paths
	 * also read it by raw spelling.
	 */
	private final Map<String, Long> sizeOfQualTypeCache = new HashMap<>();

	private final long maxParsingStepCount;

	/**
	 * Several definitions may share a name; they are kept in registration order, and lookup takes
	 * the first one that yields a non-zero size.
	 */
	private final Map<String, List<TypeDataForOneCu.DefinedTypeData>> typeDataByQualType =
		new HashMap<>();

	private final QualTypeParsing.QualTypeAlreadyParsedUnsuccessfullySupport
		qualTypeAlreadyParsedUnsuccessfullySupport;

	private final List<TypeDataForOneCu.DefinedTypeData> typeDataList =
		new ArrayList<>();

	/**
	 * Typedef name to aliased qualType; self-aliases are excluded, so a name never maps directly
	 * to itself.
	 */
	private final Map<String, String> typedefedQualTypeToDefiningQualtype = new HashMap<>();

	/**
	 * Sizes for names that parse as typedef names rather than primitives; they take precedence
	 * over the cache and over registered typedefs.
	 */
	private final Map<String, Long> sizeByStandardType = Map.of(
		"wchar_t", 2L,
		"char8_t", 1L,
		"char16_t", 2L,
		"char32_t", 4L,
		"float_t", 4L,
		"double_t", 8L,
		"void", 1L); // "only one byte in size"

	/**
	 * Applied once per 'long' keyword: 'long long' counts two, giving 8 when this is 4 and 16 when
	 * it is 8.
	 */
	private final long sizeOfLong;

	public SizeOfUtils(
		Map<String, Long> initialQualTypeToSizeCache,
		long maxParsingStepCount,
		QualTypeParsing.QualTypeAlreadyParsedUnsuccessfullySupport
			qualTypeAlreadyParsedUnsuccessfullySupport,
		long sizeOfLong) {
		this.maxParsingStepCount = maxParsingStepCount;
		this.qualTypeAlreadyParsedUnsuccessfullySupport =
			qualTypeAlreadyParsedUnsuccessfullySupport;
		sizeOfQualTypeCache.putAll(initialQualTypeToSizeCache);
		this.sizeOfLong = sizeOfLong;
	}

	public List<TypeDataForOneCu.DefinedTypeData> getTypeDataList() {
		return typeDataList;
	}

	public void registerDefinedTypeData(TypeDataForOneCu.DefinedTypeData definedTypeData) {
		typeDataByQualType
			.computeIfAbsent(
				definedTypeData.name(),
				x -> new LinkedList<>())
			.add(definedTypeData);
		typeDataList.add(definedTypeData);
		// A typedef whose target equals its own name, as in typedef struct S S, is indexed but
		// gets no alias entry.
		if (definedTypeData.kind() == TypeDataForOneCu.TypeDataKind.TYPEDEF
			&& null != definedTypeData.qualTypeOrNull()) {
			if (!Objects.equals(
				definedTypeData.name(),
				definedTypeData.qualTypeOrNull())) {
				typedefedQualTypeToDefiningQualtype.put(
					definedTypeData.name(),
					definedTypeData.qualTypeOrNull());
			}
		}
	}

	public long computeSizeOf(String qualType) {
		return computeSizeOf(qualType, 0);
	}

	/**
	 * Strips one pointer layer, else one array layer, and sizes what remains, e.g. 'int *' gives
	 * 4; returns 0 when the type is neither.
	 */
	public long computeSizeOfElementTypeOrZero(String qualType) {
		String elementType = mkElementTypeForArrayOrPointerOrNull(qualType);
		if (null == elementType) {
			return 0;
		}
		return computeSizeOf(elementType, 0);
	}

	private static String mkElementTypeForArrayOrPointerOrNull(String qualType) {
		String pointedToCandidate = QualTypeParsing.removeOnePointerLayerOrNull(qualType);
		if (null != pointedToCandidate) {
			return pointedToCandidate;
		}
		return QualTypeParsing.removeOneArrayLayerOrNull(qualType);
	}

	private long computeSizeOf(String qualType, int callDepth) {
		// Template spellings are never parsed or cached and count as 0.
		if (qualType.contains("<")) {
			return 0;
		}

		Long cached = sizeOfQualTypeCache.get(qualType);
		if (null != cached) {
			return cached;
		}

		// Depth grows by one per nested computeSizeOf call, so the limit in the helper stops
		// typedef or field cycles; -1 is not cached, so a later call computes it again, possibly
		// after more definitions are registered.
		long result = computeSizeOfOrZeroOrMinus1_noCache(qualType, callDepth + 1);
		if (result != -1) {
			sizeOfQualTypeCache.put(StringCanonifier.get(qualType), result);
		}
		return result;
	}

	private long computeSizeOfOrZeroOrMinus1_noCache(String qualType, int callDepth) {
		if (qualType.isEmpty()) {
			return 0;
		}
		if (callDepth > MAX_CALL_DEPTH) {
			return -1;
		}
		// Unnamed enums, structs and unions are looked up by their spelling in the registered
		// data, without parsing.
		if (QualTypeParsing.isUnnamedEnumStructOrUnion(qualType)) {
			return lookupTypeDataSizeOrZeroOrMinus1(qualType, callDepth);
		}

		// Starts at -1, so a spelling whose nodes set nothing yields -1; each sizing node
		// overwrites it, so the last one assigned in preorder decides.
		final Ptr<Long> value = new Ptr<>(-1L);

		AstNode<QualTypeAstNodeType> astNode =
			QualTypeParsing
				.parseQualTypeOrNull(
					qualType,
					maxParsingStepCount,
					qualTypeAlreadyParsedUnsuccessfullySupport);

		if (null != astNode) {
			final AstNode.Traversal<QualTypeAstNodeType> traversal =
				new AstNode.Traversal<>() {

					@Override
					public boolean preChildren(AstNode<QualTypeAstNodeType> node) {
						// A node followed by a pointer, reference or function sibling describes
						// the target, so it is neither sized nor descended into; e.g. when int and
						// a pointer node are siblings, int is skipped and the pointer sets 8.
						AstNode<QualTypeAstNodeType> parent = node.getParentOrNull();
						if (null != parent) {
							List<AstNode<QualTypeAstNodeType>> siblings = parent.getChildren();
							int thisPos = siblings.indexOf(node);
							for (int i = 1 + thisPos; i < siblings.size(); i++) {
								var sibling = siblings.get(i);
								switch (sibling.getType()) {
									case PointerType:
									case ReferenceType:
									case FunctionType:
									case FunctionPointerType:
										return false; // calculated size is for target
									default:
										// nothing to do
								}
							}
						}

						switch (node.getType()) {
							case PointerType:
							case ReferenceType:
							case FunctionType:
							case FunctionPointerType: {
								// TODO: depends on architecture
								value.set(PTR_SIZE);
								break;
							}
							case VoidType: {
								// "the void data type ... indicates that there is only one byte in size"
								value.set(1L);
								break;
							}
							case PrimitiveTypes: {
								String txt = qualType.substring(node.getStartIdx(), node.getEndIdx());
								Matcher longMatcher;
								// Keywords are tested in this order so mixed spellings resolve
								// correctly: 'long double' gives 16, 'long int' goes by long,
								// 'short int' by short, and 'unsigned char' gives 1.
								if ((longMatcher = LONG_PATTERN.matcher(txt)).find()) {
									if (DOUBLE_PATTERN.matcher(txt).find()) {
										value.set(16L);
									} else {
										// The first find already matched one 'long'; each further
										// match adds one, so 'long long int' counts 2 and gives 2
										// * sizeOfLong.
										int count = 1;
										while (longMatcher.find()) {
											count++;
										}
										value.set(count * sizeOfLong);
									}
								} else if (DOUBLE_PATTERN.matcher(txt).find()) {
									value.set(8L);
								} else if (CHAR_PATTERN.matcher(txt).find()) {
									value.set(1L); // TODO char16_t: 2
								} else if (SHORT_PATTERN.matcher(txt).find()) {
									value.set(2L);
								} else if (INT_PATTERN.matcher(txt).find()) {
									value.set(4L);
								} else if (FLOAT_PATTERN.matcher(txt).find()) {
									value.set(4L);
								} else if (BOOL_PATTERN.matcher(txt).find()) {
									value.set(1L);
								}

								// A complex type holds two parts, so 'double _Complex' gives 16.
								if (COMPLEX_PATTERN.matcher(txt).find()) {
									value.set(2 * value.get());
								}
								break;
							}
							case StructType:
							case EnumType:
							case UnionType: {
								String
									txt =
									qualType.substring(node.getStartIdx(), node.getEndIdx());
								long result = lookupTypeDataSizeOrZeroOrMinus1(txt, callDepth);
								value.set(result);
								break;
							}
							case TypedefName: {
								String txt = qualType.substring(node.getStartIdx(), node.getEndIdx());
								Long
									standardSize = sizeByStandardType.getOrDefault(txt, -1L);
								// Resolution order is the fixed standard size, then the cached
								// size, then the registered alias chain; an unknown name gives -1.
								if (-1L != standardSize) {
									value.set(standardSize);
									break;
								}

								Long cachedSize = sizeOfQualTypeCache.getOrDefault(txt, -1L);
								if (-1L != cachedSize) {
									value.set(cachedSize);
									break;
								}

								String
									definitionQualType =
									typedefedQualTypeToDefiningQualtype.get(txt);
								if (null != definitionQualType) {
									value.set(computeSizeOf(definitionQualType, callDepth));
									break;
								}
								value.set(-1L);
								break;
							}
							case ArrayType: {
								// Multiplies the size already stored by an earlier node, the
								// element type, by the constant dimension, e.g. 4 from int and a
								// dimension of 3 give 12; without a constant, 8 is used, and a
								// negative element size is left as is.
								Optional<AstNode<QualTypeAstNodeType>> optConst =
									node    .getChildren()
										.stream()
										.filter(child -> child.getType() == QualTypeAstNodeType.ConstantExpression)
										.findFirst();
								if (optConst.isEmpty()) {
									// TODO: count all array dimensions
									value.set(PTR_SIZE); // sizeof(void*)
									break;
								}
								Long elemSize = value.get();
								if (elemSize >= 0) {
									AstNode<QualTypeAstNodeType> constExpr = optConst.get();
									String constTxt = qualType.substring(
										constExpr.getStartIdx(),
										constExpr.getEndIdx());
									long constLong = CppAstUtil.parseLongRobustly(constTxt);
									value.set(value.get() * constLong);
								}
								break;
							}
							default:
								//Nothing to be done
								break;
						}

						// Parameters and return types under a function type are not visited, so
						// they cannot overwrite the 8 set for it.
						return ((node.getType() != QualTypeAstNodeType.FunctionType) &&
							(node.getType() != QualTypeAstNodeType.FunctionPointerType));
					}
				};
			traversal.traverse(astNode);

			return value.get();
		}

		// A spelling that fails to parse counts as 0, unlike an unresolved name, which gives -1.
		return 0;
	}

	private long lookupTypeDataSizeOrZeroOrMinus1(String key, int callDepth) {
		Long stdTypeValue = sizeByStandardType.get(key);
		if (null != stdTypeValue) {
			return stdTypeValue;
		}
		Long cachedSize = sizeOfQualTypeCache.getOrDefault(key, -1L);
		if (-1L != cachedSize) {
			return cachedSize;
		}

		List<TypeDataForOneCu.DefinedTypeData>
			definedTypeDataList = typeDataByQualType.getOrDefault(key, List.of());
		if (!definedTypeDataList.isEmpty()) {
			for (TypeDataForOneCu.DefinedTypeData oneDefinedTypeData : definedTypeDataList) {
				// From depth 2 on, a definition whose own qualType is the key is skipped, since
				// sizing it would ask for the same key again.
				if ((callDepth > 1) &&
					Objects.equals(oneDefinedTypeData.qualTypeOrNull(), key)) {
					continue;
				}
				long size = mkSizeInBytesOrZero(oneDefinedTypeData, callDepth);
				// A 0 from one definition, such as one with no fields, lets the next definition
				// with the same name be tried.
				if (size != 0) {
					return size;
				}
			}
		}
		// Returns -1 when no standard size, cached size or definition gives a non-zero size.
		return -1;
	}

	private long mkSizeInBytesOrZero(TypeDataForOneCu.DefinedTypeData typeData, int callDepth) {
		switch (typeData.kind()) {
			case STRUCT: {
				// Plain sum without padding, e.g. fields char and int give 5; fields whose size is
				// -1 are left out.
				long sum = 0;
				// TODO: account for alignment
				for (TypeDataForOneCu.FieldData field : typeData.fields()) {
					long fieldSize = computeSizeOf(field.qualType(), callDepth);
					if (-1 == fieldSize) {
						log.debug("Unable to compute sizeof struct field '{}.{}': '{}', ignoring in struct size computation", typeData.name(), field.name(), field.qualType());
						continue;
					}
					sum += fieldSize;
				}
				return sum;
			}
			case UNION: {
				// Takes the largest field size; a -1 field is logged but cannot exceed the
				// starting 0.
				long max = 0;
				for (TypeDataForOneCu.FieldData field : typeData.fields()) {
					long cur = computeSizeOf(field.qualType(), callDepth);
					if (cur == -1) {
						log.warn("Unable to compute sizeof union field '{}.{}': '{}', ignoring in union size computation", typeData.name(), field.name(), field.qualType());
					}
					if (cur > max) {
						max = cur;
					}
				}
				return max;
			}
			case ENUM: {
				// An enum without an underlying type is sized as int, 4 bytes.
				String candidate = typeData.qualTypeOrNull();
				if (null == candidate) {
					candidate = "int";
				}
				return computeSizeOf(candidate, callDepth);
			}
			case TYPEDEF:
				return computeSizeOf(typeData.qualTypeOrNull(), callDepth);
			default:
				return 0; // unable to derive value
		}
	}
}
