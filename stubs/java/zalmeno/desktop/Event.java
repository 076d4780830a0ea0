// Stand-in for the desktop toolkit's Event: something happened in a view.
package zalmeno.desktop;

public class Event {
}
