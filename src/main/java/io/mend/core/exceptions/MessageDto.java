package io.mend.core.exceptions;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.StringJoiner;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A message with a numeric code and a level that can be used in conjunction with {@link WithMessages}.
 *
 * To be able to check the type of message, we assign numeric codes.
 */
@Getter
@EqualsAndHashCode
public class MessageDto implements Serializable {

    public enum Level {
        ERROR,
        WARNING,
        INFO
    }

    /**
     * Set once at construction, so a copy made by withArguments gets a new timestamp; the date is
     * also part of equals and hashCode.
     */
    private final Date date = new Date();

    /**
     * Used for formatting, see {@link MessageFormat}.
     */
    private final String format;
    private final int code;
    private final Level level;
    @Setter
    private String[] arguments;

    /**
     * The code is boxed here but stored as an int, so a null code throws a NullPointerException
     * during unboxing.
     */
    public MessageDto(String format, Integer code, Level level, String... arguments) {
        this.format = format;
        this.code = code;
        this.level = level;
        this.arguments = arguments;
    }

    public MessageDto withArguments(String... arguments) {
        return new MessageDto(getFormat(), getCode(), getLevel(), arguments);
    }

    /**
     * With null arguments the format comes back unformatted, so quotes and braces stay as written;
     * with an empty array it still goes through MessageFormat.
     */
    public String getMessage() {
        if (arguments != null) {
            return new MessageFormat(format).format(arguments);
        }
        return format;
    }

    /**
     * Compares only the codes, ignoring arguments, level and date, so two uses of one template
     * with different arguments match.
     */
    public boolean ofCode(MessageDto messageDto) {
        return code == messageDto.getCode();
    }

    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Joins with the platform line separator; an empty collection gives an empty string.
     */
    public static String combineMessages(Collection<MessageDto> messages) {
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        for (MessageDto message : messages) {
            sj.add(message.getMessage());
        }
        return sj.toString();
    }

}
