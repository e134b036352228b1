package com.mivorio.dev842139.app984112;

/**
 * A SHOUTcast server's statistics page (/7.html): its body is the line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one result that stands for none; compared with ==. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Parses the page; NumberFormatException when its body is not that line. */
    static DownloadResult parse(String html) {
        String body = html;
        int start = html.toLowerCase().indexOf("<body>");
        int end = html.toLowerCase().lastIndexOf("</body>");
        if (start >= 0 && end > start) {
            body = html.substring(start + 6, end);
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("not a statistics line: " + body);
        }
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.streamStatus = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6];
        return result;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
