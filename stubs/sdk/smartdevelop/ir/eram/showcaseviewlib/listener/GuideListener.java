// Stand-in for GuideView (showcaseviewlib, not served): told when a hint is dismissed.
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    void onDismiss(View view);
}
