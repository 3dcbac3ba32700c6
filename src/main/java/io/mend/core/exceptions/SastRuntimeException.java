/*
 * Unchecked exception holding a MessageDto; its text is formatted once at construction, so later
 * argument changes don't alter getMessage.
 */
package io.mend.core.exceptions;

import lombok.Getter;

@Getter
public class SastRuntimeException extends RuntimeException {

    private final MessageDto messageDto;

    public SastRuntimeException(MessageDto messageDto) {
        super(messageDto.getMessage());
        this.messageDto = messageDto;
    }

}
