/**
 * Holds a busy flag and the stats object; current returns that same object, so replacing stats
 * changes what it returns.
 */
public final class Player
{
    public boolean busy;
    public PlayerStats stats = new PlayerStats();

    public final PlayerStats current()
    {
        return stats;
    }
}
