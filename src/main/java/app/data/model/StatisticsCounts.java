/*
 * Boxed Long fields, so a figure the server omits stays null instead of zero.
 */
package app.data.model;

/** The forum's figures; null where the server gives none. */
public class StatisticsCounts {
    public Long threads;
    public Long posts;
    public Long members;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
