/*
 * Builds a popup of three complaint choices for a shown story, each checked if already sent and
 * disabled while sent or sending, and reports the chosen one through the story service.
 */
package app.quadetix.stories;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import app.quadetix.R;
import app.quadetix.sdk.stories.ShownStory;

/** Popup menu for reporting problems with a shown story. */
public abstract class StoryComplaints
{
  public static void open(View anchor, StoryService service, ShownStory shown)
  {
    // A story without a key gets no menu at all.
    if (shown.mKey == null)
      return;
    PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
    add(menu, service, R.string.stories_report_wrong_place, "wrong_place", shown.mKey,
        shown.mGeneratedAt);
    add(menu, service, R.string.stories_report_boring, "boring", shown.mKey, shown.mGeneratedAt);
    add(menu, service, R.string.stories_report_mistake, "mistake", shown.mKey, shown.mGeneratedAt);
    menu.show();
  }

  public static void add(PopupMenu menu, StoryService service, int res, String type, String key, String generation)
  {
    boolean sent = service.hasSent(type, key, generation);
    // The string resource serves as both item id and title; checked and enabled states are read
    // once when the menu opens.
    menu.getMenu().add(Menu.NONE, res, Menu.NONE, res).setCheckable(true).setChecked(sent)
        .setEnabled(!sent && !service.isSendingFeedback(type, key, generation))
        .setOnMenuItemClickListener(item -> {
          service.report(type, key, generation);
          return true;
        });
  }
}
