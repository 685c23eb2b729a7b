/*
 * Three kinds of fall, named by their direction and cause.
 */
package app.activity;

public enum FallType {
    FallingForwardOverSomething,
    FallingLaterallyByLosingBalance,
    SlidingAndFallingBackward,
}
