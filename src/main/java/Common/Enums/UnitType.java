/*
 * Names the two kinds of unit a value can be.
 */
package Common.Enums;

public enum UnitType {
    DiskSenseEthernet,
    DiskSenseForensic
}
