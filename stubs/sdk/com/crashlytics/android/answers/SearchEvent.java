// Stand-in for Answers (Fabric, not served): a search event; nothing is sent.
package com.crashlytics.android.answers;

public class SearchEvent {
}
