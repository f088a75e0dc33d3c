// Stand-in for the guide overlay library's dismiss listener (the tutorial overlay of the home screen
// and the editor's guided tour; no such library is served, so this project carries its own).
package lib.guide.tutorial.view.listener;

import android.view.View;

/**
 * Told when a TutorialView is dismissed; view is the view the guide pointed at.
 */
public interface TutorialListener {
    void onEvent(View view);
}
