// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.engine;

/** Codecs that need a licence. */
public enum ProprietaryFeature { AAC, H_264, HEVC }
