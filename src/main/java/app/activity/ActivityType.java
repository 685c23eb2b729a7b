/*
 * Lists the activity kinds: lying and sitting postures, standing, running, walking variants and
 * cycling.
 */
package app.activity;

public enum ActivityType {
    Lying ,
    LieUpward ,
    LieDownward ,
    LieLeft ,
    LieRight ,
    Sitting ,
    SitOnChair ,
    SitWhileWorkingOn ,
    Standing ,
    Run ,
    DynamicStanding ,
    Walking ,
    WalkingDownStairs ,
    WalkingUpStairs ,
    WalkingOutdoor ,
    Cycle
}
