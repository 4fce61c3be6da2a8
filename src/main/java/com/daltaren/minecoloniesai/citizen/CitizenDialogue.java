/*
 * Holds the two lines of one exchange, first speaker then second.
 */
package com.daltaren.minecoloniesai.citizen;

public record CitizenDialogue(String firstLine, String secondLine) {
}
