/*
 * Adds to the timing rules of Schedule the panel and playlist they apply to.
 */
package sk.dorvedor.slideshow.database.entity;

/** Schedule of a playlist in a panel; a null panel id makes it an audio schedule. */
public class PlaylistSchedule extends Schedule {

    /**
     * Boxed, so null can mean no panel; both ids stay null until set.
     */
    private Long panelItemId;
    private Long playlistId;

    public Long getPanelItemId() { return panelItemId; }
    public void setPanelItemId(Long panelItemId) { this.panelItemId = panelItemId; }
    public Long getPlaylistId() { return playlistId; }
    public void setPlaylistId(Long playlistId) { this.playlistId = playlistId; }
}
