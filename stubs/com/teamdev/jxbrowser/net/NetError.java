// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.net;

/** Why a load failed. */
public enum NetError { ABORTED, FAILED, CONNECTION_REFUSED, CONNECTION_TIMED_OUT, NAME_NOT_RESOLVED, FILE_NOT_FOUND, INVALID_URL, UNKNOWN_URL_SCHEME }
