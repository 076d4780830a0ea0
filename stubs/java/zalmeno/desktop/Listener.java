// Stand-in for the desktop toolkit's Listener: what runs when an event happens.
package zalmeno.desktop;

@FunctionalInterface
public interface Listener<T> {

    void handle(T event);
}
