/*
 * Names relationship standings, from stranger to close friend and from wary to hostile. Each
 * carries a phrase that completes a sentence about the citizen, returned by describe().
 */
package com.daltaren.minecoloniesai.citizen;

public enum RelationshipLabel {
    STRANGER("barely knows them"),
    ACQUAINTANCE("knows them a little"),
    FRIENDLY("is on friendly terms with them"),
    FRIEND("counts them a friend"),
    CLOSE_FRIEND("knows them well and generally enjoys their company"),
    WARY("is a little wary of them"),
    DISLIKED("dislikes them"),
    RIVAL("clashes with them"),
    HOSTILE("has a long, bad history with them");

    private final String description;

    RelationshipLabel(String description) {
        this.description = description;
    }

    public String describe() {
        return this.description;
    }
}
