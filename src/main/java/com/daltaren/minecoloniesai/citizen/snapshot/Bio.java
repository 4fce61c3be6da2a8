package com.daltaren.minecoloniesai.citizen.snapshot;

/**
 * Who the citizen is: name, gender, whether they are a child, and their age stage.
 */
public record Bio(String name, boolean female, boolean child, AgeStage ageStage) {}
