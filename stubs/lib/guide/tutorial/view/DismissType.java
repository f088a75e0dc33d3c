// Stand-in for the guide overlay library's dismiss-type setting (see TutorialView).
package lib.guide.tutorial.view;

/**
 * What dismisses a TutorialView.
 */
public enum DismissType {
    /** A tap anywhere on the overlay. */
    anywhere
}
