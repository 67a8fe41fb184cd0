/*
 * Stand-in for the game's online server, which can't be had here. It is a small HTTP server on
 * 127.0.0.1 that answers the ten GET endpoints of GameApiService under /api/levelGames/, keeping
 * users and their records in memory while it runs. Levels are not stored: each one is generated
 * from its difficulty and level number with a seeded Random, so the same request always gets the
 * same board.
 *
 * Replies: HTTP 200 with status "0" on success; HTTP 404 {"status":"-1"} for an unknown user,
 * unknown passcode or unknown path; HTTP 400 {"status":"-2"} for a missing or malformed parameter.
 */
package com.alvinor.kakuro.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.*;

public class GameServerStandIn {

    private static final String PREFIX = "/api/levelGames/";
    private static final List<String> DIFFICULTIES = List.of("EASY", "NORMAL", "HARD", "EXTREME");
    private static final int SIZE = 9;

    private final int port;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, User> users = new LinkedHashMap<>(); // all state; guarded by itself
    private final SecureRandom secureRandom = new SecureRandom();
    private HttpServer server;

    public GameServerStandIn(int port) {
        this.port = port;
    }

    public synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext("/", this::handle);
        server.start(); // default executor: requests are handled one at a time on the server's thread
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new GameServerStandIn(port).start();
        System.out.println("GameServerStandIn listening on http://127.0.0.1:" + port + PREFIX);
    }

    // ---------------------------------------------------------------- JSON shapes (field names are the JSON keys)

    private record Rec(int level, int finishedTime) {}

    private static final class User {
        String userId, userName, passcode;
        int easyLevel = 1, normalLevel = 1, hardLevel = 1, extremeLevel = 1;
        List<Rec> easyRecord = new ArrayList<>(), normalRecord = new ArrayList<>(), hardRecord = new ArrayList<>(),
                extremeRecord = new ArrayList<>(), dailyRecord = new ArrayList<>();

        int level(String d) {
            return switch (d) {
                case "EASY" -> easyLevel; case "NORMAL" -> normalLevel; case "HARD" -> hardLevel; default -> extremeLevel;
            };
        }

        void setLevel(String d, int v) {
            switch (d) {
                case "EASY" -> easyLevel = v; case "NORMAL" -> normalLevel = v; case "HARD" -> hardLevel = v; default -> extremeLevel = v;
            }
        }

        List<Rec> records(String d) {
            return switch (d) {
                case "EASY" -> easyRecord; case "NORMAL" -> normalRecord; case "HARD" -> hardRecord;
                case "EXTREME" -> extremeRecord; default -> dailyRecord;
            };
        }
    }

    private record Status(String status) {}
    private record UserResponse(String status, User user) { UserResponse(User user) { this("0", user); } }
    private record LevelData(int level, String difficulty, String levelData) {}
    private record LevelDataResponse(List<LevelData> levelData) {}
    private record Row(String userId, String username, int level, int finishedTime) {
        Row(User u, int level, int finishedTime) { this(u.userId, u.userName, level, finishedTime); }
    }
    private static final class Leaderboard {
        List<Row> easy = new ArrayList<>(), normal = new ArrayList<>(), hard = new ArrayList<>(), extreme = new ArrayList<>(),
                dailyChallenge = new ArrayList<>(), dailyChallengeHistory = new ArrayList<>();
    }
    private record LeaderboardResponse(Leaderboard leaderboard) {}

    private record Pos(int x, int y) {}
    private record Constraint(Pos contraintPosition, boolean rowContraint, boolean columnContraint, List<Pos> range, int total) {}
    private record Board(List<List<Integer>> values, List<Constraint> kakuroConstraints, int countDifficulty, int level) {}

    // ---------------------------------------------------------------- HTTP plumbing

    /** Thrown while handling a request to answer with an error code and status. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code; final String status;
        Reply(int code, String status) { super(status, null, false, false); this.code = code; this.status = status; }
    }

    private static Reply notFound() { return new Reply(404, "-1"); }
    private static Reply badRequest() { return new Reply(400, "-2"); }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod()) || !path.startsWith(PREFIX)) throw notFound();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            synchronized (users) {
                body = dispatch(path.substring(PREFIX.length()), q);
            }
        } catch (Reply r) {
            code = r.code; body = new Status(r.status);
        } catch (RuntimeException e) {
            code = 500; body = new Status("500");
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String param(Map<String, String> q, String name) {
        return Optional.ofNullable(q.get(name)).orElseThrow(GameServerStandIn::badRequest);
    }

    private static int intParam(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(param(q, name).trim());
        } catch (NumberFormatException e) {
            throw badRequest();
        }
    }

    /** today_id if given, else whole days since 2020-07-10 00:00 UTC, plus 1. */
    private static int todayId(Map<String, String> q) {
        if (q.get("today_id") != null && !q.get("today_id").isEmpty()) return intParam(q, "today_id");
        return (int) ChronoUnit.DAYS.between(LocalDate.of(2020, 7, 10), LocalDate.now(ZoneOffset.UTC)) + 1;
    }

    /** EASY, NORMAL, HARD, EXTREME or DAILY (any case). */
    private static String difficulty(Map<String, String> q) {
        String d = param(q, "difficulty").trim().toUpperCase(Locale.ROOT);
        if (!d.equals("DAILY") && !DIFFICULTIES.contains(d)) throw badRequest();
        return d;
    }

    private User user(Map<String, String> q) {
        return Optional.ofNullable(users.get(param(q, "user_id"))).orElseThrow(GameServerStandIn::notFound);
    }

    // ---------------------------------------------------------------- endpoints

    private Object dispatch(String name, Map<String, String> q) {
        return switch (name) {
            case "create_account" -> {
                User u = new User();
                u.userId = UUID.randomUUID().toString();
                u.userName = "Player" + (1000 + secureRandom.nextInt(9000));
                users.put(u.userId, u);
                yield new UserResponse(u);
            }
            case "download_user" -> new UserResponse(user(q));
            case "getLevelData" -> {
                String d = difficulty(q);
                int level = intParam(q, "level");
                if (level < 1) throw badRequest();
                yield new LevelDataResponse(List.of(levelData(d, level)));
            }
            case "getDailyLevelData" -> new LevelDataResponse(List.of(levelData("DAILY", todayId(q))));
            case "getListLevelData" -> {
                User u = user(q);
                List<LevelData> list = new ArrayList<>();
                for (String d : DIFFICULTIES)
                    for (int level = 1; level <= u.level(d); level++) list.add(levelData(d, level));
                list.add(levelData("DAILY", todayId(q)));
                yield new LevelDataResponse(list);
            }
            case "saveSolveRecord" -> {
                User u = user(q);
                String d = difficulty(q);
                int level = intParam(q, "level"), time = intParam(q, "finishTime");
                if (!d.equals("DAILY") && u.level(d) < level + 1) u.setLevel(d, level + 1);
                List<Rec> recs = u.records(d);
                int i = 0;
                while (i < recs.size() && recs.get(i).level() != level) i++;
                if (i == recs.size()) recs.add(new Rec(level, time));
                else recs.set(i, new Rec(level, Math.min(recs.get(i).finishedTime(), time)));
                yield new UserResponse(u);
            }
            case "createPasscode" -> {
                User u = user(q);
                String code;
                do code = randomPasscode(); while (byPasscode(code).isPresent());
                u.passcode = code;
                yield new UserResponse(u);
            }
            case "loadUserByPassword" ->
                    new UserResponse(byPasscode(param(q, "passcode").trim()).orElseThrow(GameServerStandIn::notFound));
            case "updateUsername" -> {
                User u = user(q);
                u.userName = param(q, "username");
                yield new UserResponse(u);
            }
            case "getLeaderboard" -> leaderboard(todayId(q));
            default -> throw notFound();
        };
    }

    private String randomPasscode() {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 8) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(secureRandom.nextInt(36)));
        return sb.toString();
    }

    private Optional<User> byPasscode(String code) {
        return users.values().stream().filter(u -> code.equals(u.passcode)).findFirst();
    }

    private LeaderboardResponse leaderboard(int today) {
        Leaderboard lb = new Leaderboard();
        List<List<Row>> perDifficulty = List.of(lb.easy, lb.normal, lb.hard, lb.extreme);
        Map<Integer, Row> bestPerDay = new TreeMap<>(Comparator.reverseOrder()); // newest day first
        for (User u : users.values()) {
            for (int i = 0; i < DIFFICULTIES.size(); i++)
                perDifficulty.get(i).add(new Row(u, u.level(DIFFICULTIES.get(i)), 0));
            for (Rec r : u.dailyRecord) {
                if (r.level() == today) lb.dailyChallenge.add(new Row(u, today, r.finishedTime()));
                Row best = bestPerDay.get(r.level());
                if (r.level() < today && (best == null || r.finishedTime() < best.finishedTime()))
                    bestPerDay.put(r.level(), new Row(u, r.level(), r.finishedTime()));
            }
        }
        for (List<Row> rows : perDifficulty) rows.sort(Comparator.comparingInt(Row::level).reversed());
        lb.dailyChallenge.sort(Comparator.comparingInt(Row::finishedTime));
        lb.dailyChallengeHistory.addAll(bestPerDay.values());
        return new LeaderboardResponse(lb);
    }

    // ---------------------------------------------------------------- level generation

    private LevelData levelData(String difficulty, int level) {
        return new LevelData(level, difficulty, gson.toJson(generate(difficulty, level)));
    }

    /** {chance that an interior cell (and its 180-degree mirror) starts out blocked, fewest white cells}. */
    private static double[] shape(String difficulty) {
        return switch (difficulty) {
            case "EASY" -> new double[]{0.30, 20};
            case "HARD" -> new double[]{0.18, 32};
            case "EXTREME" -> new double[]{0.12, 40};
            default -> new double[]{0.24, 26}; // NORMAL, DAILY
        };
    }

    private static Board generate(String difficulty, int level) {
        for (int variant = 0; ; variant++) {
            Random rnd = new Random(difficulty.hashCode() * 1_000_003L + level * 7_919L + variant * 104_729L);
            boolean[][] white = pattern(rnd, shape(difficulty));
            int[][] digits = white == null ? null : new Filler(white, rnd).fill();
            if (digits != null) return toBoard(white, digits, level);
        }
    }

    /** Blocked row 0 and column 0, random symmetric blocks, then blocks wherever a run of length 1 is left. */
    private static boolean[][] pattern(Random rnd, double[] shape) {
        boolean[][] white = new boolean[SIZE][SIZE];
        for (int r = 1; r < SIZE; r++) for (int c = 1; c < SIZE; c++) white[r][c] = true;
        for (int r = 1; r < SIZE; r++)
            for (int c = 1; c < SIZE; c++)
                if (r * SIZE + c < (SIZE - r) * SIZE + (SIZE - c) && rnd.nextDouble() < shape[0])
                    white[r][c] = white[SIZE - r][SIZE - c] = false;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 1; r < SIZE; r++)
                for (int c = 1; c < SIZE; c++)
                    if (white[r][c] && (runLength(white, r, c, 0, 1) < 2 || runLength(white, r, c, 1, 0) < 2)) {
                        white[r][c] = white[SIZE - r][SIZE - c] = false;
                        changed = true;
                    }
        }
        int count = 0;
        for (boolean[] row : white) for (boolean w : row) if (w) count++;
        return count >= shape[1] ? white : null;
    }

    private static int runLength(boolean[][] white, int r, int c, int dr, int dc) {
        int n = 1;
        for (int i = r - dr, j = c - dc; white[i][j]; i -= dr, j -= dc) n++; // row/column 0 stop this
        for (int i = r + dr, j = c + dc; i < SIZE && j < SIZE && white[i][j]; i += dr, j += dc) n++;
        return n;
    }

    /** Backtracking fill with digits 1..9 in random order, no digit twice in a run; gives up after a budget. */
    private static final class Filler {
        final List<int[]> cells = new ArrayList<>();
        final int[][] hRun = new int[SIZE][SIZE], vRun = new int[SIZE][SIZE], digits = new int[SIZE][SIZE];
        final int[] used; // per run: bit d set when digit d is taken
        final Random rnd;
        int budget = 20_000;

        Filler(boolean[][] white, Random rnd) {
            this.rnd = rnd;
            int runs = 0;
            for (int r = 1; r < SIZE; r++)
                for (int c = 1; c < SIZE; c++) {
                    if (!white[r][c]) continue;
                    cells.add(new int[]{r, c});
                    hRun[r][c] = white[r][c - 1] ? hRun[r][c - 1] : runs++;
                    vRun[r][c] = white[r - 1][c] ? vRun[r - 1][c] : runs++;
                }
            used = new int[runs];
        }

        int[][] fill() { return fillFrom(0) ? digits : null; }

        private boolean fillFrom(int i) {
            if (i == cells.size()) return true;
            if (--budget < 0) return false;
            int r = cells.get(i)[0], c = cells.get(i)[1], h = hRun[r][c], v = vRun[r][c];
            List<Integer> order = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9));
            Collections.shuffle(order, rnd);
            for (int d : order) {
                int bit = 1 << d;
                if (((used[h] | used[v]) & bit) != 0) continue;
                used[h] |= bit; used[v] |= bit; digits[r][c] = d;
                if (fillFrom(i + 1)) return true;
                used[h] &= ~bit; used[v] &= ~bit; digits[r][c] = 0;
            }
            return false;
        }
    }

    private static Board toBoard(boolean[][] white, int[][] digits, int level) {
        List<List<Integer>> values = new ArrayList<>();
        List<Constraint> constraints = new ArrayList<>();
        int whiteCells = 0;
        for (int r = 0; r < SIZE; r++) {
            List<Integer> row = new ArrayList<>();
            for (int c = 0; c < SIZE; c++) {
                row.add(digits[r][c]);
                if (white[r][c]) whiteCells++;
                else {
                    if (c + 1 < SIZE && white[r][c + 1]) constraints.add(clue(white, digits, r, c, 0, 1));
                    if (r + 1 < SIZE && white[r + 1][c]) constraints.add(clue(white, digits, r, c, 1, 0));
                }
            }
            values.add(row);
        }
        return new Board(values, constraints, whiteCells, level);
    }

    /** The clue in blocked cell (r, c) for the run to its right (dc = 1) or below it (dr = 1). */
    private static Constraint clue(boolean[][] white, int[][] digits, int r, int c, int dr, int dc) {
        List<Pos> range = new ArrayList<>();
        int total = 0;
        for (int i = r + dr, j = c + dc; i < SIZE && j < SIZE && white[i][j]; i += dr, j += dc) {
            range.add(new Pos(j, i));
            total += digits[i][j];
        }
        return new Constraint(new Pos(c, r), dc == 1, dr == 1, range, total);
    }
}
