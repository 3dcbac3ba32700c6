package io.mend.core.exceptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * A container for a core result and potential messages that additionally need to be shown to users.
 *
 * @param <T> (mandatory) element type
 */
@Getter
public class WithMessages<T> {

    private final T value;
    private final List<MessageDto> messages;

    /**
     * Wraps the list without copying it, so later changes to a mutable list passed to of or
     * ofErrors still show through this view.
     */
    private WithMessages(T value, List<MessageDto> messages) {
        this.value = value;
        this.messages = Collections.unmodifiableList(messages);
    }

    public static <T> WithMessages<T> of(T value) {
        return new WithMessages<>(value, List.of());
    }

    public static <T> WithMessages<T> of(T value, MessageDto message) {
        return new WithMessages<>(value, List.of(message));
    }

    public static <T> WithMessages<T> of(T value, List<MessageDto> messages) {
        return new WithMessages<>(value, messages);
    }

    public static <T> WithMessages<T> ofOrMessage(T value, MessageDto message) {
        // The message is attached only when the value is null, so a present value never carries
        // it.
        return new WithMessages<>(value, value == null ? List.of(message) : List.of());
    }

    /**
     * Initialize an empty message (no value and no messages)
     *
     * @param <T> element type
     *
     * @return an empty message (instead of a null value)
     */
    public static <T> WithMessages<T> empty() {
        return new WithMessages<>(null, List.of());
    }

    public static <T> WithMessages<T> ofError(MessageDto message) {
        return new WithMessages<>(null, List.of(message));
    }

    /**
     * The same as ofMessages; the name only documents intent, and the level of each message is not
     * checked.
     */
    public static <T> WithMessages<T> ofErrors(List<MessageDto> messages) {
        return new WithMessages<>(null, messages);
    }

    public static <T> WithMessages<T> ofMessage(MessageDto message) {
        return new WithMessages<>(null, List.of(message));
    }

    public static <T> WithMessages<T> ofMessages(List<MessageDto> messages) {
        return new WithMessages<>(null, messages);
    }

    /**
     * Builds a new instance; this one is never changed. Existing messages come first, then the
     * added ones.
     */
    public WithMessages<T> addAllMessages(List<MessageDto> messages) {
        List<MessageDto> messageList = new ArrayList<>(this.messages);
        messageList.addAll(messages);
        return new WithMessages<>(value, messageList);
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public WithMessages<T> copy() {
        return of(value, messages);
    }

    /**
     * Extract and transform the value
     * @param functor the transformation method
     * @return the transformed value
     * @param <V> a new element type
     */
    public <V> V extract(Function<T, V> functor) {
        return functor.apply(getValue());
    }

    public T orElse(T defaultValue) {
        return isPresent() ? value : defaultValue;
    }

    public <V> V extractOrElse(Function<T, V> functor, V defaultValue) {
        return isPresent() ? functor.apply(getValue()) : defaultValue;
    }

    public boolean hasMessageWithLevel(MessageDto.Level level) {
        return messages.stream().anyMatch(message -> message.getLevel().equals(level));
    }

    public boolean hasErrors() {
        return hasMessageWithLevel(MessageDto.Level.ERROR);
    }

    /**
     * Returns null rather than throwing when there are no messages.
     */
    public MessageDto getAnyMessage() {
        return messages.stream().findFirst().orElse(null);
    }

    /**
     * Get the first message if it has the given level.
     * @param level the level
     * @return the first message if it is of that level, otherwise an empty list
     */
    public List<MessageDto> getMessages(MessageDto.Level level) {
        // Only the first message is checked, so a matching message later in the list is never
        // returned; the result holds zero or one element.
        return messages.stream().findFirst().stream().filter(message -> message.getLevel().equals(level)).toList();
    }

    public static <V> List<V> collectValues(List<? extends WithMessages<V>> withMessages) {
        return withMessages.stream().filter(WithMessages::isPresent).map(WithMessages::getValue).toList();
    }

    public static List<MessageDto> collectMessages(List<? extends WithMessages<?>> withMessages) {
        return withMessages.stream().flatMap(wm -> wm.getMessages().stream()).toList();
    }

    /**
     * Empty values are dropped, but messages from every element are kept, so the lists of values
     * and messages can differ in length.
     */
    public static <V> WithMessages<List<V>> collectFromList(List<WithMessages<V>> withMessages) {
        return new WithMessages<>(collectValues(withMessages), collectMessages(withMessages));
    }

    public WithMessages<T> clearValue() {
        return ofMessages(messages);
    }

    /**
     * The filter is applied only when a value is present; if it rejects the value, the value is
     * dropped and the messages are kept.
     */
    public WithMessages<T> clearValueWithFilter(Predicate<T> filter) {
        return isPresent()
                ? filter.test(getValue()) ? copy() : clearValue()
                : copy();
    }

    public WithMessages<T> clearValueAndAddMessagesWithFilter(Predicate<T> predicate, MessageDto message) {
        if (isPresent()) {
            return predicate.test(getValue())
                    ? copy()
                    : clearValue().addAllMessages(List.of(message));
        }
        return copy();
    }

    /**
     * Transform the value but reuse the old messages.
     *
     * @param functor a method that transforms a value
     * @param <V> the type of the new value
     *
     * @return a new value with the same messages as before
     */
    public <V> WithMessages<V> rawMap(Function<T, V> functor) {
        return rawMap(functor, null);
    }

    /**
     * Transform the value but reuse the old messages.
     *
     * @param functor a method that transforms a value
     * @param defaultValue a default value (used when this object has returned an empty value)
     * @param <V> the type of the new value
     *
     * @return a new value with the same messages as before
     */
    public <V> WithMessages<V> rawMap(Function<T, V> functor, V defaultValue) {
        // A null result from the functor gives an empty value with the same messages; the default
        // is used only when this value is empty.
        return of(extractOrElse(functor, defaultValue), messages);
    }

    public <V> WithMessages<V> map(Function<T, WithMessages<V>> functor) {
        return map(functor, empty());
    }

    public <V> WithMessages<V> map(Function<T, WithMessages<V>> functor, V defaultValue) {
        return map(functor, of(defaultValue));
    }

    public <V> WithMessages<V> map(Function<T, WithMessages<V>> functor, WithMessages<V> defaultValue) {
        // When this value is empty the default is returned as is, and the functor is not called.
        WithMessages<V> result = extractOrElse(functor, defaultValue);
        // The messages produced by the functor come first, followed by the messages from this
        // instance.
        return result.addAllMessages(messages);
    }

    public WithMessages<T> filter(Predicate<T> predicate, MessageDto messageIfFailed) {
        if (!isPresent()) {
            // Returns this same instance instead of a copy; that works only because the object is
            // immutable.
            return this;
        }

        if (predicate.test(getValue())) {
            return this;
        }

        return clearValue().addAllMessages(List.of(messageIfFailed));
    }

    public static <T, V> WithMessages<List<V>> listMap(List<T> list, Function<T, WithMessages<V>> functor) {
        return collectFromList(list.stream().map(functor).toList());
    }

    public static <T, V> WithMessages<List<V>> listMap(WithMessages<List<T>> list, Function<T, WithMessages<V>> functor) {
        return list.map(l -> listMap(l, functor));
    }

}
