// Stand-in for GuideView (showcaseviewlib, not served): how a hint is dismissed.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    outside
}
