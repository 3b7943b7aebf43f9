/*
 * Stores panels of screen layouts, with the layout id fixed when the panel is created. create
 * inserts only the layout id and name, then calls write, the same UPDATE that update runs, to fill
 * every other column. Both paths therefore store the panel the same way.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.TransitionType;

/** Panels of screen layouts; deleting one deletes its playlist schedules. */
public final class PanelItemDao {

    private static final PanelItemDao INSTANCE = new PanelItemDao();

    public static PanelItemDao getInstance() { return INSTANCE; }

    public List<PanelItem> getAllForLayout(int screenLayoutId) throws SQLException {
        // Panels are sorted by display order, and id breaks ties in creation order.
        return Sql.query("SELECT * FROM panel_item WHERE screen_layout_id = ? ORDER BY display_order, id", rs -> {
            PanelItem p = new PanelItem(rs.getInt("screen_layout_id"), rs.getString("name"), rs.getString("background_color"),
                    rs.getFloat("x"), rs.getFloat("y"), rs.getFloat("width"), rs.getFloat("height"), rs.getBoolean("main_panel"),
                    TransitionType.valueOf(rs.getString("animation_type")), rs.getInt("animation_length"), rs.getString("display_id"));
            p.setId(rs.getInt("id"));
            p.setDisplayOrder(rs.getInt("display_order"));
            p.setProperties(Sql.map(rs.getString("properties")));
            return p;
        }, screenLayoutId);
    }

    public void update(PanelItem p) throws SQLException {
        // Name and layout id are not in write's column list, so update never changes them.
        write(p, p.getId());
    }

    private static void write(PanelItem p, int id) throws SQLException {
        // The properties map is bound as JSON and the transition type as its constant name,
        // through Sql's binding.
        Sql.update("UPDATE panel_item SET background_color = ?, x = ?, y = ?, width = ?, height = ?, main_panel = ?, animation_type = ?,"
                + " animation_length = ?, display_id = ?, display_order = ?, properties = ? WHERE id = ?", p.getBackgroundColor(),
                p.getX(), p.getY(), p.getWidth(), p.getHeight(), p.isMainPanel(), p.getAnimationType(), p.getAnimationLength(),
                p.getDisplayId(), p.getDisplayOrder(), p.getProperties(), id);
    }

    public void delete(int id) throws SQLException {
        // Deleting a panel cascades to its playlist schedules through their foreign key.
        Sql.update("DELETE FROM panel_item WHERE id = ?", id);
    }

    public int create(PanelItem p) throws SQLException {
        // The generated row id comes back as a long and is narrowed to int, the type used for
        // panel ids here.
        int id = (int) Sql.insert("INTO panel_item (screen_layout_id, name)", p.getScreenLayoutId(), p.getName());
        write(p, id);
        return id;
    }
}
