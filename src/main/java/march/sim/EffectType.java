/*
 * What an effect touched: health, armor or mana, matching DamageSystem's three changes.
 */
package march.sim;

public enum EffectType 
{
    Health,
    Armor,
    Mana;    
}
