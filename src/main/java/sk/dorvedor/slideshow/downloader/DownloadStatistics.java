package sk.dorvedor.slideshow.downloader;

/**
 * Counts of downloaded, unchanged, skipped and failed files.
 */
public class DownloadStatistics {

    private int downloaded;
    private int notChanged;
    private int skipped;
    private int failed;

    public static DownloadStatistics empty() {
        return new DownloadStatistics();
    }

    public static DownloadStatistics downloaded(int count) {
        DownloadStatistics statistics = new DownloadStatistics();
        statistics.downloaded = count;
        return statistics;
    }

    public static DownloadStatistics notChanged(int count) {
        DownloadStatistics statistics = new DownloadStatistics();
        statistics.notChanged = count;
        return statistics;
    }

    public static DownloadStatistics skipped(int count) {
        DownloadStatistics statistics = new DownloadStatistics();
        statistics.skipped = count;
        return statistics;
    }

    public static DownloadStatistics failed(int count) {
        DownloadStatistics statistics = new DownloadStatistics();
        statistics.failed = count;
        return statistics;
    }

    /** Adds the other counts to this one. */
    public void add(DownloadStatistics other) {
        downloaded += other.downloaded;
        notChanged += other.notChanged;
        skipped += other.skipped;
        failed += other.failed;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getNotChanged() {
        return notChanged;
    }

    public int getSkipped() {
        return skipped;
    }

    public int getFailed() {
        return failed;
    }

    @Override
    public String toString() {
        return "downloaded=" + downloaded + ", notChanged=" + notChanged + ", skipped=" + skipped + ", failed=" + failed;
    }
}
