/*
 * Holds a label and an already formatted value as text.
 */
package app.data;

/** A labelled figure of the statistics card. */
public class StatisticItem {
    public String label;
    public String value;
}
