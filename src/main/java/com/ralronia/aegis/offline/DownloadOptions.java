package com.ralronia.aegis.offline;

/**
 * What can be downloaded of a video, handed to {@link OptionsDownloader.Callback}
 */
public final class DownloadOptions {
}
