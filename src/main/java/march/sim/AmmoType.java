/*
 * Kinds of ammo; Ammo stores them by ordinal, so order matters.
 */
package march.sim;

public enum AmmoType {
    Arrows,
    Spears;
}
