// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.net;

/** Why a load failed. */
public enum NetError { ABORTED, FAILED, FILE_NOT_FOUND, UNKNOWN_URL_SCHEME }
