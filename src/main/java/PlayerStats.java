/**
 * Plain mutable stat fields; tests reset them by replacing the whole object after each case.
 */
public final class PlayerStats
{
    public int attack;
    public int defense;
    public int agility;
    public int speed;
    public int luck;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int energy;
    public int baseEnergy;
}
