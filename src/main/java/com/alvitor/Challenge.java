/*
 * A challenge's title and description, which ChallengesActivity shows together as one row.
 */
package com.alvitor;

public class Challenge {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
