/*
 * Counts the results of a download: each factory sets one counter, and add sums another result
 * into this one, so a total builds up file by file.
 */
package sk.dorvedor.slideshow.downloader;

/** Counts of downloaded, unchanged, skipped and failed files. */
public class DownloadStatistics {

    /**
     * Changed only by add; toString prints all four counters, but only downloaded has a getter.
     */
    private int downloaded, notChanged, skipped, failed;

    private DownloadStatistics(int downloaded, int notChanged, int skipped, int failed) {
        this.downloaded = downloaded;
        this.notChanged = notChanged;
        this.skipped = skipped;
        this.failed = failed;
    }

    public static DownloadStatistics empty() { return new DownloadStatistics(0, 0, 0, 0); }
    public static DownloadStatistics downloaded(int count) { return new DownloadStatistics(count, 0, 0, 0); }
    public static DownloadStatistics notChanged(int count) { return new DownloadStatistics(0, count, 0, 0); }
    public static DownloadStatistics skipped(int count) { return new DownloadStatistics(0, 0, count, 0); }
    public static DownloadStatistics failed(int count) { return new DownloadStatistics(0, 0, 0, count); }
    public int getDownloaded() { return downloaded; }

    /**
     * Adds in place and returns nothing: downloaded(2).add(failed(1)) leaves downloaded=2 and
     * failed=1 in the first object and the argument unchanged.
     */
    public void add(DownloadStatistics other) {
        downloaded += other.downloaded;
        notChanged += other.notChanged;
        skipped += other.skipped;
        failed += other.failed;
    }

    @Override
    public String toString() {
        return "downloaded=" + downloaded + ", notChanged=" + notChanged + ", skipped=" + skipped + ", failed=" + failed;
    }
}
