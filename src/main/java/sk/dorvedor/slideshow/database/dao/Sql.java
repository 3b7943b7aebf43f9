/*
 * Runs every DAO statement on the connection from DatabaseManager. It converts Java values to
 * stored text on the way in and back again on the way out. update, insert and query are
 * synchronized on the class, so statements never interleave, and first, ids and deleteIn build on
 * them. scheduleArgs and readSchedule must list the schedule columns in the same order as
 * SCHEDULE_COLUMNS.
 */
package sk.dorvedor.slideshow.database.dao;

import java.lang.reflect.Type;
import java.sql.*;
import java.time.*;
import java.time.temporal.TemporalAccessor;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

import com.google.gson.reflect.TypeToken;

import sk.dorvedor.slideshow.JsonUtils;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.Schedule;

/** Parameterized statements on the shared connection, one at a time, and the value conversions of the DAOs. */
final class Sql {

    /**
     * Gson TypeTokens carry the generic map types that map needs to build typed maps from JSON.
     */
    private static final Type STRING_MAP = new TypeToken<HashMap<String, String>>() { }.getType();
    static final Type INT_MAP = new TypeToken<HashMap<String, Integer>>() { }.getType();

    /** Reads one row. */
    interface Row<T> {
        /**
         * Unlike java.util.function.Function, this lets the row reader throw SQLException.
         */
        T map(ResultSet rs) throws SQLException;
    }

    private static PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = DatabaseManager.getConnection().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Enums bind as their constant name, java.time values as their ISO text and maps as
            // JSON; anything else goes to setObject unchanged. The readers in the DAOs undo
            // exactly these forms.
            ps.setObject(i + 1, a instanceof Enum<?> e ? e.name() : a instanceof TemporalAccessor ? a.toString()
                    : a instanceof Map ? JsonUtils.INSTANCE.toJson(a) : a);
        }
        return ps;
    }

    static synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** Runs "INSERT into VALUES (?, ...)", one parameter per value; returns the new row id. */
    static synchronized long insert(String into, Object... args) throws SQLException {
        // The placeholders match the number of values; for example, three values give VALUES (?,
        // ?, ?). At least one value is needed.
        update("INSERT " + into + " VALUES (" + "?, ".repeat(args.length - 1) + "?)", args);
        // last_insert_rowid is per connection, and the class lock held across both statements
        // keeps another insert from running in between.
        return ids("SELECT last_insert_rowid()").get(0);
    }

    static synchronized <T> List<T> query(String sql, Row<T> row, Object... args) throws SQLException {
        // The statement and result set are closed before returning, so row mappers must not keep
        // the ResultSet.
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(row.map(rs));
            }
            return result;
        }
    }

    static <T> T first(String sql, Row<T> row, Object... args) throws SQLException {
        List<T> list = query(sql, row, args);
        // Returns null when there are no rows; any later rows are ignored.
        return list.isEmpty() ? null : list.get(0);
    }

    static List<Long> ids(String sql) throws SQLException { return query(sql, rs -> rs.getLong(1)); }

    static void deleteIn(String table, String column, List<Long> ids) throws SQLException {
        for (Long id : ids) {
            // Table and column are placed into the SQL text rather than bound, so only fixed names
            // from the DAOs belong here.
            update("DELETE FROM " + table + " WHERE " + column + " = ?", id);
        }
    }

    static int cloud() { return DatabaseManager.isCloudImport() ? 1 : 0; }

    /** A mutable map read from JSON, empty for null. */
    static <V> Map<String, V> map(String json, Type type) {
        // A null parse result becomes a fresh HashMap, so callers can add entries to it.
        return Objects.requireNonNullElseGet(JsonUtils.INSTANCE.fromJson(json, type), HashMap::new);
    }

    static Map<String, String> map(String json) { return map(json, STRING_MAP); }

    static <T> T parse(String s, Function<String, T> parser) { return s == null ? null : parser.apply(s); }

    static Long getLong(ResultSet rs, String column) throws SQLException {
        long v = rs.getLong(column);
        // getLong gives 0 for SQL NULL; wasNull tells the two apart.
        return rs.wasNull() ? null : v;
    }

    /** The leading values, then the schedule's in SCHEDULE_COLUMNS order. */
    static Object[] scheduleArgs(Schedule s, Object... leading) {
        // The order must match SCHEDULE_COLUMNS exactly, because values bind by position.
        return Stream.concat(Stream.of(leading), Stream.of(s.getTimeFrom(), s.getTimeTo(), s.isMonday(), s.isTuesday(), s.isWednesday(),
                s.isThursday(), s.isFriday(), s.isSaturday(), s.isSunday(), s.getPriority(), s.getRecurrenceInterval(), s.getIndexInMonth(),
                s.getDateFrom(), s.getDateTo())).toArray();
    }

    static <S extends Schedule> S readSchedule(ResultSet rs, S s) throws SQLException {
        s.setTimeFrom(parse(rs.getString("time_from"), LocalTime::parse));
        s.setTimeTo(parse(rs.getString("time_to"), LocalTime::parse));
        s.setMonday(rs.getBoolean("monday"));
        s.setTuesday(rs.getBoolean("tuesday"));
        s.setWednesday(rs.getBoolean("wednesday"));
        s.setThursday(rs.getBoolean("thursday"));
        s.setFriday(rs.getBoolean("friday"));
        s.setSaturday(rs.getBoolean("saturday"));
        s.setSunday(rs.getBoolean("sunday"));
        // getInt reads NULL numeric columns as 0.
        s.setPriority(rs.getInt("priority"));
        s.setRecurrenceInterval(rs.getInt("recurrence_interval"));
        s.setIndexInMonth(rs.getInt("index_in_month"));
        s.setDateFrom(parse(rs.getString("date_from"), LocalDate::parse));
        s.setDateTo(parse(rs.getString("date_to"), LocalDate::parse));
        return s;
    }
}
