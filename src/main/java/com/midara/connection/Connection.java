/*
 * Talks to the analysis server of the selected source, whose address Hosts.csv gives. Each way it
 * sends one JSON object a line: commands as {"command": name, "args": [...]} and replies as
 * {"name": Message.name(), "message": {...}}, with the fields that carry @Expose. Replies are read
 * on a thread of their own and handed on to the Console, the Sender set by setService and
 * Resources. The source SELF has no server.
 */
package com.midara.connection;

import com.midara.analysis.Service;
import com.midara.client.Console;
import com.midara.client.gui.FlatFileChooser;
import com.midara.shared.DealerBase;
import com.midara.shared.Provider;
import com.midara.util.Logger;
import com.midara.util.LoggerImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import res.Resources;

public class Connection {

  private static final int TIMEOUT_MILLIS = 2000;

  // The dealer goes as its players first, then its hand.
  private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
      .serializeSpecialFloatingPointValues()
      .registerTypeHierarchyAdapter(DealerBase.class, (JsonSerializer<DealerBase>) (dealer, type, context) -> {
        JsonObject result = new JsonObject();
        result.add("players", context.serialize(dealer.getPlayers()));
        result.add("hand", context.serialize(dealer.getHand()));
        return result;
      })
      .create();

  private static final Map<String, Class<? extends Message>> replies = Map.of("Action", ActionResponse.class,
      "Decision", DecisionResponse.class, "Staking", StakingResponse.class, "Insurance", InsuranceResponse.class,
      "Returns", ReturnsResponse.class, "Lightning", LightningResponse.class, "Status", StatusResponse.class,
      "File", FileResponse.class);

  private static final ExecutorService async = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "Connection sender");
    thread.setDaemon(true);
    return thread;
  });

  private static final Provider hosts = new Provider("Hosts", null);
  private static String source = "SELF";
  private static Socket socket;
  private static PrintWriter out;
  private static Sender service;
  private static volatile boolean online, timedOut, loginActive;
  private static String casino, table;
  private static int playerCount;

  /**
   * @return true when a connection to the server is open and the server has not failed to answer
   */
  public static boolean available() {
    Socket socket = Connection.socket;
    return socket != null && !socket.isClosed() && !timedOut;
  }

  /**
   * @return true when the server is available and has signed this user in
   */
  public static boolean online() {
    return online && available();
  }

  /**
   * @return true when the source has a server, that is, it is not SELF
   */
  public static boolean external() {
    return !"SELF".equals(source);
  }

  public static String getSource() {
    return source;
  }

  /**
   * Selects the source and connects to its server, if it has one.
   */
  public static void setSource(String newSource) {
    close();
    source = newSource;
    if (external())
      connect();
    Console.onSourceChanged();
  }

  /**
   * @return the hosts, as read again from Hosts.csv: a source name, its address and a SignUp column
   */
  public static Provider hostProvider() {
    hosts.set();
    return hosts;
  }

  public static void setService(Sender service) {
    Connection.service = service;
  }

  public static void setLoginActive(boolean active) {
    loginActive = active;
  }

  /**
   * Sends the credentials and waits for the server's status. With no connection or no answer, the
   * Console is told that the sign-in failed.
   */
  public static void login(String email, char[] password) {
    if (!available() && external()) {
      close();
      connect();
    }
    if (available()) {
      online = false;
      loginActive = true;
      send("Login", email, new String(password));
      long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
      synchronized (Connection.class) {
        for (long wait = TIMEOUT_MILLIS; loginActive && available() && wait > 0; wait = end - System.currentTimeMillis()) {
          try {
            Connection.class.wait(wait);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
    }
    loginActive = false;
    if (!online()) {
      log(Logger.Level.WARNING, "Could not sign in to server " + source);
      Console.setStatus(null);
      Console.onLoginComplete(false);
    }
  }

  /**
   * Keeps the table and, when online, sends it to the server.
   */
  public static void setTable(String casino, String table, int playerCount) {
    Connection.casino = casino;
    Connection.table = table;
    Connection.playerCount = playerCount;
    if (online())
      sendTable();
  }

  /**
   * The server did not answer in time: it is no longer used for analysis.
   */
  public static void notifyDisconnect() {
    online = false;
    timedOut = true;
    Sender service = Connection.service;
    if (service != null)
      service.onDisconnect();
  }

  /**
   * Sends one command when a connection is open.
   */
  public static void send(String command, Object... args) {
    write(toLine(command, args));
  }

  /**
   * Sends one command off the caller's thread.
   * @return false when not online, and nothing is sent
   */
  public static boolean sendAsync(String command, Object... args) {
    if (!online())
      return false;
    String line = toLine(command, args);
    async.execute(() -> write(line));
    return true;
  }

  private static String toLine(String command, Object... args) {
    JsonObject message = new JsonObject();
    JsonArray array = new JsonArray();
    for (Object arg : args)
      array.add(gson.toJsonTree(arg));
    message.addProperty("command", command);
    message.add("args", array);
    return message.toString();
  }

  private static void write(String line) {
    PrintWriter out = Connection.out;
    if (out != null)
      synchronized (out) {
        out.println(line);
      }
  }

  private static void sendTable() {
    if (casino != null)
      send("BaseParams", new BaseParams(casino, table, playerCount, Service.fileDateFormat.format(new Date()) + ".csv",
          false, TimeZone.getDefault().getID()));
  }

  private static synchronized void connect() {
    try {
      String[] address = hostProvider().fetchPairs().get(source).get(0).split(":");
      Socket socket = new Socket();
      socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), TIMEOUT_MILLIS);
      out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
      timedOut = false;
      Connection.socket = socket;
      Thread reader = new Thread(() -> read(socket), "Connection reader");
      reader.setDaemon(true);
      reader.start();
      log(Logger.Level.INFO, "Connected to " + source + " at " + socket.getRemoteSocketAddress());
    } catch (Exception e) {
      log(Logger.Level.WARNING, "Could not connect to server " + source + ": " + e);
    }
  }

  private static synchronized void close() {
    Socket socket = Connection.socket;
    online = false;
    out = null;
    Connection.socket = null;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static void read(Socket socket) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        JsonObject reply = JsonParser.parseString(line).getAsJsonObject();
        Class<? extends Message> type = replies.get(reply.get("name").getAsString());
        if (type != null)
          receive(gson.fromJson(reply.get("message"), type));
      }
    } catch (Exception e) {
      if (socket == Connection.socket)
        log(Logger.Level.WARNING, "Connection to server " + source + " lost: " + e);
    }
    if (socket == Connection.socket)
      close();
  }

  private static void receive(Message message) {
    Sender service = Connection.service;
    switch (message.name()) {
    case "Status":
      online = true;
      synchronized (Connection.class) {
        loginActive = false;
        Connection.class.notifyAll();
      }
      SwingUtilities.invokeLater(() -> onStatus((StatusResponse) message));
      return;
    case "File":
      onFile((FileResponse) message);
      return;
    }
    // an answer cancels the local fallback that waits for it
    if (service == null)
      return;
    service.clearTimeoutTasks();
    SwingUtilities.invokeLater(() -> {
      switch (message.name()) {
      case "Action":
        service.setAction((ActionResponse) message);
        break;
      case "Decision":
        service.setDecisionInfo((DecisionResponse) message);
        break;
      case "Staking":
        service.setStaking((StakingResponse) message);
        break;
      case "Insurance":
        service.setInsurance((InsuranceResponse) message);
        break;
      case "Returns":
        service.setReturns((ReturnsResponse) message);
        break;
      case "Lightning":
        service.setLightning((LightningResponse) message);
        break;
      }
    });
  }

  private static void onStatus(StatusResponse status) {
    Console.setStatus(status);
    Console.onLoginComplete(true);
    Console.onConnected(true);
    if (service != null)
      service.onConnect(source);
    sendTable();
  }

  private static void onFile(FileResponse file) {
    try {
      if (file.filename().endsWith("/")) {
        List<String> names = new String(file.content(), StandardCharsets.UTF_8).lines().toList();
        SwingUtilities.invokeLater(() -> {
          for (String name : FlatFileChooser.chooseFrom(names))
            send("FetchFile", file.filename() + name);
        });
      } else {
        Path root = Paths.get(Resources.RESOURCE_ROOT).toAbsolutePath().normalize();
        Path parent = root.resolve(file.filename()).normalize().getParent();
        if (parent.startsWith(root))
          Files.createDirectories(parent);
        Resources.onFetch(file);
        log(Logger.Level.INFO, "Saved " + file.filename());
      }
    } catch (Exception e) {
      log(Logger.Level.ERROR, "Could not save " + file.filename() + ": " + e);
    }
  }

  // Logs without sending the line back to the server.
  private static void log(Logger.Level level, String message) {
    ((LoggerImpl)Logger.get()).log(level, message, false);
  }

}
