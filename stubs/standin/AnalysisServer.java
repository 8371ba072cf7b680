/*
 * STAND-IN for the remote analysis server: the game's server with its sign-in and subscription
 * service is not rebuilt here. This plain replacement speaks the client's wire format (one JSON
 * object a line each way, see com.midara.connection.Connection) on a port of this machine.
 *
 * Every sign-in is answered with an unpaid Status, and an unpaid account gets no analysis, so the
 * client falls back to its local hints. Only test code sets the paid switch; then GetAction,
 * GetStakeHints, RecordDealerCards and GetMultipliers are answered from the cards sent, with an
 * infinite-deck model of the dealer, a HiLo count of the shoe and a pair side bet offered when the
 * shoe makes it pay. For any signed-in account,
 * FetchResource and FetchFile are served from the folder given at start. Other commands are taken
 * without a reply.
 *
 * Start: java -cp target/companion.jar stubs/standin/AnalysisServer.java PORT FOLDER
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class AnalysisServer implements Closeable {
	/** Set by test code alone: a paid account gets analysis and a subscription expiry. */
	public static volatile boolean paid;

	private static final int[] MULTIPLIERS = {2, 3, 4, 5, 6, 8, 10, 25};
	private static final int[] NEXT_MULTIPLIERS = {1, 2, 3, 4, 5};
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final ServerSocket server;
	private final Path folder;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new AnalysisServer(port, Paths.get(args.length > 1 ? args[1] : "."));
		System.out.println("Stand-in analysis server on port " + port);
	}

	public AnalysisServer(int port, Path folder) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "Stand-in server").start();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket), "Stand-in client").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		boolean signedIn = false;
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
			for (String line = in.readLine(); line != null && !server.isClosed(); line = in.readLine()) {
				JsonObject request = JsonParser.parseString(line).getAsJsonObject();
				String command = request.get("command").getAsString();
				JsonArray args = request.getAsJsonArray("args");
				if (command.equals("Login")) {
					signedIn = true;
					JsonObject status = new JsonObject();
					status.addProperty("status", paid ? 1 : 0);
					status.addProperty("expiry", paid ? System.currentTimeMillis() + 30 * DAY_MILLIS : 0);
					reply(out, "Status", status);
				} else if (signedIn) {
					answer(command, args, out);
				}
			}
		} catch (Exception e) {
			System.out.println("Stand-in: connection closed: " + e);
		}
	}

	private void answer(String command, JsonArray args, PrintWriter out) throws IOException {
		switch (command) {
		case "FetchResource":
			Path resource = resolve(args.get(0).getAsString());
			if (resource != null && Files.isRegularFile(resource)
					&& (args.size() < 2 || Files.getLastModifiedTime(resource).toMillis() > args.get(1).getAsLong())) {
				reply(out, "File", file(args.get(0).getAsString(), Files.readAllBytes(resource), resource));
			}
			return;
		case "FetchFile":
			String name = args.get(0).getAsString();
			Path path = resolve(name);
			if (path != null && name.endsWith("/") && Files.isDirectory(path)) {
				try (Stream<Path> files = Files.list(path)) {
					String list = String.join("\n", files.filter(Files::isRegularFile).map(file -> file.getFileName().toString()).sorted().toList());
					reply(out, "File", file(name, list.getBytes(StandardCharsets.UTF_8), path));
				}
			} else if (path != null && Files.isRegularFile(path)) {
				reply(out, "File", file(name, Files.readAllBytes(path), path));
			}
			return;
		}
		if (!paid) {
			return;
		}
		switch (command) {
		case "GetAction":
			getAction(args.get(0).getAsJsonObject(), args.get(1).getAsJsonObject(), out);
			break;
		case "GetStakeHints":
			getStakeHints(args.get(0).getAsJsonObject(), out);
			break;
		case "RecordDealerCards":
			JsonObject returns = new JsonObject();
			returns.addProperty("profit", profit(args.get(0).getAsJsonObject().getAsJsonObject("dealer")));
			reply(out, "Returns", returns);
			break;
		case "GetMultipliers":
			JsonObject lightning = new JsonObject();
			lightning.add("multipliers", toArray(MULTIPLIERS));
			lightning.add("nextMultipliers", toArray(NEXT_MULTIPLIERS));
			reply(out, "Lightning", lightning);
			break;
		}
	}

	private void getAction(JsonObject common, JsonObject action, PrintWriter out) {
		JsonObject dealer = common.getAsJsonObject("dealer");
		List<Integer> dealerHand = codes(dealer.getAsJsonArray("hand"));
		if (dealerHand.isEmpty() || dealerHand.get(0) < 0) {
			return;
		}
		Model model = new Model(value(dealerHand.get(0)), common.get("hitSoft17").getAsBoolean());
		JsonArray players = dealer.getAsJsonArray("players");
		int outputSeat = action.get("outputSeat").getAsInt(), outputHand = action.get("outputHand").getAsInt();
		for (int seat = Math.max(action.get("hintSeat").getAsInt(), 0); seat < players.size(); seat++) {
			JsonArray hands = players.get(seat).getAsJsonObject().getAsJsonArray("cards");
			for (int hand = 0; hand < hands.size(); hand++) {
				List<Integer> cards = codes(hands.get(hand).getAsJsonArray());
				if (cards.size() < 2 || score(cards) >= 21) {
					continue;
				}
				boolean pair = cards.size() == 2 && value(cards.get(0)) == value(cards.get(1)) && hands.size() < common.get("maxHands").getAsInt();
				double stand = model.stand(score(cards)), hit = model.hit(score(cards), soft(cards));
				double twice = cards.size() == 2 ? model.doubled(score(cards), soft(cards)) : Double.NEGATIVE_INFINITY;
				double split = pair ? model.split(value(cards.get(0))) : Double.NEGATIVE_INFINITY;
				double best = Math.max(Math.max(stand, hit), Math.max(twice, split));
				JsonObject reply = new JsonObject();
				reply.addProperty("seat", seat);
				reply.addProperty("hand", hand);
				reply.addProperty("action", best == split ? "SPLIT" : best == twice ? "DOUBLE" : best == hit ? "HIT" : "STAND");
				reply(out, "Action", reply);
				if (seat == outputSeat && hand == outputHand) {
					JsonObject decision = new JsonObject();
					decision.addProperty("seat", seat);
					decision.addProperty("hand", hand);
					decision.addProperty("stakeEquity", stakeEquity(common));
					decision.addProperty("standEquity", stand);
					decision.addProperty("hitEquity", hit);
					decision.addProperty("doubleEquity", twice);
					decision.addProperty("splitEquity", split);
					decision.addProperty("bestEquity", best);
					reply(out, "Decision", decision);
				}
			}
		}
		insurance(common, dealerHand, out);
	}

	private void getStakeHints(JsonObject common, PrintWriter out) {
		int players = common.getAsJsonObject("dealer").getAsJsonArray("players").size();
		double trueCount = trueCount(common);
		JsonArray hints = new JsonArray(), indicators = new JsonArray(), equities = new JsonArray();
		for (int i = 0; i < players; i++) {
			hints.add(trueCount >= 2 ? (int) trueCount : 1);
			indicators.add(trueCount >= 1);
			equities.add(stakeEquity(common));
		}
		JsonObject staking = new JsonObject();
		staking.add("hints", hints);
		staking.add("betIndicators", indicators);
		staking.add("equities", equities);
		JsonArray sideBets = new JsonArray(), sideBetStakes = new JsonArray();
		if (pairReturn(common) > 0) {
			sideBets.add("PAIR");
			sideBetStakes.add(1);
		}
		staking.add("sideBetNames", sideBets);
		staking.add("sideBetStakes", sideBetStakes);
		staking.add("lightningMultiplier", common.get("lightningMultiplier"));
		staking.add("earnedStake", common.get("earnedStake"));
		reply(out, "Staking", staking);
		insurance(common, codes(common.getAsJsonObject("dealer").getAsJsonArray("hand")), out);
	}

	// Insurance pays 2 to 1, so it is worth taking when more than a third of the shoe is tens.
	private void insurance(JsonObject common, List<Integer> dealerHand, PrintWriter out) {
		if (!dealerHand.isEmpty() && dealerHand.get(0) >= 0 && value(dealerHand.get(0)) == 1
				&& (dealerHand.size() == 1 || dealerHand.size() == 2 && dealerHand.get(1) == -1)) {
			int[] remaining = remaining(common);
			JsonObject insurance = new JsonObject();
			insurance.addProperty("take", remaining[10] * 3 > remaining[0]);
			reply(out, "Insurance", insurance);
		}
	}

	// Settles each hand against the dealer's final hand, in units staked.
	private double profit(JsonObject dealer) {
		int dealerScore = score(codes(dealer.getAsJsonArray("hand")));
		double profit = 0;
		for (JsonElement element : dealer.getAsJsonArray("players")) {
			JsonObject player = element.getAsJsonObject();
			JsonObject stake = player.getAsJsonObject("stake");
			JsonArray doubled = stake.getAsJsonArray("doubled");
			JsonArray hands = player.getAsJsonArray("cards");
			for (int hand = 0; hand < hands.size(); hand++) {
				List<Integer> cards = codes(hands.get(hand).getAsJsonArray());
				if (cards.isEmpty()) {
					continue;
				}
				double units = Math.max(stake.get("stake").getAsInt(), 1)
						* (doubled != null && doubled.size() > hand && doubled.get(hand).getAsBoolean() ? 2 : 1);
				int score = score(cards);
				if (stake.get("surrendered").getAsBoolean()) {
					profit -= units / 2;
				} else if (score > 21 || dealerScore <= 21 && score < dealerScore) {
					profit -= units;
				} else if (score == 21 && cards.size() == 2 && hands.size() == 1) {
					profit += 1.5 * units;
				} else if (dealerScore > 21 || score > dealerScore) {
					profit += units;
				}
			}
		}
		return profit;
	}

	// A side bet on the first two cards making a pair, paying 11 to 1, with the ten-valued cards
	// taken as four ranks of equal share.
	private double pairReturn(JsonObject common) {
		int[] remaining = remaining(common);
		double pairs = 4 * (remaining[10] / 4.0) * (remaining[10] / 4.0 - 1);
		for (int rank = 1; rank < 10; rank++) {
			pairs += remaining[rank] * (remaining[rank] - 1.0);
		}
		return remaining[0] < 2 ? -1 : 12 * pairs / (remaining[0] * (remaining[0] - 1.0)) - 1;
	}

	private double stakeEquity(JsonObject common) {
		return -0.005 + 0.005 * trueCount(common);
	}

	// HiLo count per deck of the cards left: aces and tens count +1, twos to sixes -1.
	private double trueCount(JsonObject common) {
		int[] remaining = remaining(common);
		int count = remaining[1] + remaining[10];
		for (int rank = 2; rank < 7; rank++) {
			count -= remaining[rank];
		}
		return remaining[0] == 0 ? 0 : count * 52.0 / remaining[0];
	}

	// Cards left by value 1 to 10, with their total at index 0.
	private int[] remaining(JsonObject common) {
		JsonArray byRank = common.getAsJsonObject("cardsRemaining").getAsJsonArray("remainingByRank");
		int[] result = new int[11];
		for (int rank = 1; rank < 11; rank++) {
			result[rank] = byRank.get(rank).getAsInt();
			result[0] += result[rank];
		}
		return result;
	}

	private Path resolve(String name) {
		Path path = folder.resolve(name).normalize();
		return path.startsWith(folder) ? path : null;
	}

	private static JsonObject file(String name, byte[] content, Path path) throws IOException {
		JsonObject file = new JsonObject();
		JsonArray bytes = new JsonArray();
		for (byte b : content) {
			bytes.add(b);
		}
		file.addProperty("filename", name);
		file.add("content", bytes);
		file.addProperty("lastUpdated", Files.getLastModifiedTime(path).toMillis());
		return file;
	}

	private static void reply(PrintWriter out, String name, JsonObject message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("name", name);
		reply.add("message", message);
		synchronized (out) {
			out.println(reply);
		}
	}

	private static JsonArray toArray(int[] values) {
		JsonArray array = new JsonArray();
		for (int value : values) {
			array.add(value);
		}
		return array;
	}

	// Codes of the face-up cards, with -1 for a hole card.
	private static List<Integer> codes(JsonArray cards) {
		List<Integer> result = new ArrayList<>();
		for (JsonElement card : cards) {
			int code = card.getAsJsonObject().get("code").getAsInt();
			if (code >= -1) {
				result.add(code);
			}
		}
		return result;
	}

	private static int value(int code) {
		return Math.min((code & 0xf) + 1, 10);
	}

	private static int score(List<Integer> cards) {
		int sum = 0;
		for (int code : cards) {
			sum += code < 0 ? 0 : value(code);
		}
		return soft(cards) ? sum + 10 : sum;
	}

	private static boolean soft(List<Integer> cards) {
		int sum = 0;
		boolean ace = false;
		for (int code : cards) {
			sum += code < 0 ? 0 : value(code);
			ace |= code >= 0 && value(code) == 1;
		}
		return ace && sum <= 11;
	}

	/**
	 * Equities of a player's moves against one dealer up card, drawing from an infinite deck: each
	 * value has a chance of 1 in 13, and ten of 4 in 13.
	 */
	private static class Model {
		private final double[] dealerFinal = new double[23];	// 17 to 21, and 22 for bust
		private final boolean hitSoft17;
		private final Map<Integer, Double> hits = new HashMap<>();

		Model(int upCard, boolean hitSoft17) {
			this.hitSoft17 = hitSoft17;
			deal(upCard == 1 ? 11 : upCard, upCard == 1, 1);
		}

		private static double chance(int value) {
			return value == 10 ? 4 / 13.0 : 1 / 13.0;
		}

		private void deal(int total, boolean soft, double weight) {
			if (total > 21 && soft) {
				total -= 10;
				soft = false;
			}
			if (total > 21) {
				dealerFinal[22] += weight;
			} else if (total > 17 || total == 17 && !(soft && hitSoft17)) {
				dealerFinal[total] += weight;
			} else {
				for (int value = 1; value <= 10; value++) {
					deal(total + (value == 1 && total < 11 ? 11 : value), soft || value == 1 && total < 11, weight * chance(value));
				}
			}
		}

		double stand(int total) {
			if (total > 21) {
				return -1;
			}
			double result = dealerFinal[22];
			for (int dealer = 17; dealer <= 21; dealer++) {
				result += dealer < total ? dealerFinal[dealer] : dealer > total ? -dealerFinal[dealer] : 0;
			}
			return result;
		}

		// Hit once, then play on by the better of standing and hitting.
		double hit(int total, boolean soft) {
			Double known = hits.get(soft ? -total : total);
			if (known != null) {
				return known;
			}
			double result = 0;
			for (int value = 1; value <= 10; value++) {
				int next = total + value;
				boolean nextSoft = soft;
				if (value == 1 && next <= 11) {
					next += 10;
					nextSoft = true;
				}
				if (next > 21 && nextSoft) {
					next -= 10;
					nextSoft = false;
				}
				result += chance(value) * (next > 21 ? -1 : Math.max(stand(next), hit(next, nextSoft)));
			}
			hits.put(soft ? -total : total, result);
			return result;
		}

		// Double the stake for exactly one more card.
		double doubled(int total, boolean soft) {
			double result = 0;
			for (int value = 1; value <= 10; value++) {
				int next = total + (value == 1 && total + value <= 11 ? 11 : value);
				if (next > 21 && soft) {
					next -= 10;
				}
				result += chance(value) * stand(next);
			}
			return 2 * result;
		}

		// Two hands, each starting from one card of the pair.
		double split(int value) {
			return 2 * hit(value == 1 ? 11 : value, value == 1);
		}
	}
}
