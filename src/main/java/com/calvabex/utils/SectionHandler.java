package com.calvabex.utils;

import com.calvabex.activity.SectionFrontActivity;

import java.io.Serializable;

/**
 * The app's sections, and the switch of the section shown in the running UI.
 */
public class SectionHandler {

  private static SectionFrontActivity visibleScreen;

  public static class NewsSection implements Serializable {

    private static final long serialVersionUID = 1L;

    public int mSectionId;
    public String mLabel;
    /** The stream's URL, for an audio section. */
    public String mUrl;
  }

  /** The section screen that is started and not yet stopped, or null. */
  public static void setVisibleScreen(SectionFrontActivity screen) {
    visibleScreen = screen;
  }

  /** Switches the visible section screen, if there is one, to the given section. */
  public static void setCurrentSection(NewsSection newsSection) {
    if (visibleScreen != null) {
      visibleScreen.showSection(newsSection.mSectionId);
    }
  }
}
