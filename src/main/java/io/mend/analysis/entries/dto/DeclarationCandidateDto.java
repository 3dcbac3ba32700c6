/*
 * Plain data holder for one candidate declaration: its name, visibility, return types, enclosing
 * function, class and file, source position, arguments, and whether it is an entry. Lombok
 * generates the accessors, setters, equality and constructors, while empty() gives an instance
 * with every field at its default.
 */
package io.mend.analysis.entries.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeclarationCandidateDto {

    public enum DeclarationCandidateVisibility {
        PUBLIC,
        PROTECTED,
        PRIVATE
    }

    @ToString
    @EqualsAndHashCode
    public static final class DeclarationCandidateArgumentDto {
        @Getter @NonNull private final String name;
        @Getter @NonNull private final List<String> type;

        public DeclarationCandidateArgumentDto(@NonNull String name, @NonNull List<String> type) {
            this.name = name;
            this.type = type;
        }
    }

    @Getter private String name = null;

    @Getter private DeclarationCandidateVisibility visibility = null;

    @Getter private boolean isAnonymous = false;

    @Getter private List<String> returnTypes = null;

    @Getter private String containingFunctionName = null;

    @Getter private String containingClassName = null;

    @Getter private String containingFileName = null;

    @Getter private List<DeclarationCandidateArgumentDto> arguments = new ArrayList<>();

    /**
     * -1 marks a position that has not been set; it is the same for column below.
     */
    @Getter private int row = -1;

    @Getter private int column = -1;

    @Getter private String fullyQualifiedName;

    @Getter @JsonProperty("isEntry") private Boolean isEntry = null;

    public static DeclarationCandidateDto empty() { return new DeclarationCandidateDto(); }

}
