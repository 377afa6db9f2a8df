/*
 * Kinds of damage; Magic is the kind DamageSystem lets bypass armor.
 */
package march.sim;

public enum DamageType 
{
    Puncture,
    Slash,
    Arrow,
    Spear,
    Magic,
    Fire;
}
