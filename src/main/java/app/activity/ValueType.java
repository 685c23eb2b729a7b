/*
 * Data types a patch value can take: string, integer, float, double or boolean.
 */
package app.activity;

public enum ValueType {
    SPatchString,
    SPatchInteger,
    SPatchFloat,
    SPatchDouble,
    SPatchBoolean,
}
