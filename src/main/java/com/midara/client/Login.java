/*
 * Keeps one shared login dialog, created when the class loads, where the user enters an email and
 * password. login() marks the login as active in Connection and shows the dialog. onOK checks the
 * input and passes the credentials to Connection.login. onCancel clears the active flag and tells
 * Console. The password field is emptied on every path out of onOK and onCancel. queue() asks for
 * the Console window to be shown the next time the dialog loses activation. On Windows, when the
 * saved version differs from Client.VERSION, a one-time listener clicks inside the dialog as it
 * opens.
 */
package com.midara.client;

import com.midara.client.gui.OKEscDialog;
import com.midara.connection.Connection;
import com.midara.util.Logger;

import java.awt.BorderLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import res.Resources;

public class Login extends OKEscDialog {

    private JTextField email = new JTextField(ViewProvider.get().email());
    private JPasswordField password = new JPasswordField();

    /**
     * Declared without an initializer: an initializer would run after the superclass constructor
     * and wipe out a value set from getBaseComponents during that constructor.
     */
    private JButton bCancel;

    /**
     * Every static method works on this single instance. Building it reads the saved email from
     * ViewProvider.
     */
    private static Login instance = new Login();
    /**
     * Set by queue and used up by the next deactivation of the dialog.
     */
    private static boolean queued;

    private WixHackListener wixHackListener;

    public Login() {

        setTitle("Sign in to Diable Server");

        bCancel.addActionListener(this::onCancel);

        ImageIcon specs = new ImageIcon(Resources.class.getResource("Specs.png"));
        JLabel lShow = new JLabel(specs);
        // The top border lowers the eye icon by half the height difference, to line it up with the
        // fields. A 26-pixel field and a 16-pixel icon give 5.
        lShow.setBorder(BorderFactory.createEmptyBorder((email.getPreferredSize().height - specs.getIconHeight()) / 2, 0, 0, 0));

        lShow.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // An echo char of 0 shows the password in plain text only while the icon is held
                // down.
                password.setEchoChar((char) 0);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                password.setEchoChar('*');
            }
        });

        // The listener is kept in a field so it can remove itself after its first run.
        if (System.getProperty("os.name").contains("Win") && !ViewProvider.get().version().equals(Client.VERSION)) addWindowListener(wixHackListener = new WixHackListener());

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowActivated(WindowEvent e) {
                // When an email is already filled in, typing starts in the password field.
                if (email.getText().length() > 0) password.grabFocus();
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                // Shows the Console window only once per queue call.
                if (queued) {
                    queued = false;
                    Console.get().setVisible(true);
                }
            }

        });

        JLabel
                lEmail = new JLabel("Email"),
                lPassword = new JLabel("Password  ");

        JPanel pMain = new JPanel();
        pMain.setBorder(new EmptyBorder(15, 10, 0, 5));

        GroupLayout layout = new GroupLayout(pMain);
        pMain.setLayout(layout);
        // Labels, fields and the eye icon form three columns. The email field prefers 300 pixels
        // and may grow without limit.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup()
                .addComponent(lEmail)
                .addComponent(lPassword)
            )
            .addGroup(layout.createParallelGroup()
                .addComponent(email, 0, 300, Integer.MAX_VALUE)
                .addComponent(password)
            )
            .addComponent(lShow)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup()
                .addComponent(lEmail)
                .addComponent(email)
            )
            .addGroup(layout.createParallelGroup()
                .addComponent(lPassword)
                .addComponent(password)
                .addComponent(lShow)
            )
        );

        add(pMain, BorderLayout.NORTH);

        pack();

        // Fixes the packed size as the smallest size, so the window cannot shrink and clip the
        // fields.
        setMinimumSize(getPreferredSize());
        setLocation(getCentre());
    }

    @Override
    protected List<JComponent> getBaseComponents() {

        List<JComponent> result = new ArrayList<>();

        result.add(bOK);
        result.add(bCancel = new JButton("Cancel"));

        return result;
    }

    @Override
    public void onOK(ActionEvent e) {
        try {
            String email = this.email.getText();

            // An empty email fails too. On failure the error is logged and the dialog stays open,
            // yet the finally block still empties the password.
            if (!email.contains("@")) {
                Logger.get().error("Empty or invalid email");
                return;
            }

            char[] password = this.password.getPassword();

            if (password.length == 0) {
                Logger.get().error("No password supplied");
                return;
            }

            // The dialog is closed through the superclass before the credentials go to
            // Connection.login.
            super.onOK(e);

            Connection.login(email, password);
        } finally {
            password.setText("");
        }
    }

    @Override
    public void onCancel(ActionEvent e) {
        try {
            super.onCancel(e);
        } finally {
            Connection.setLoginActive(false);
            password.setText("");
            Console.onLoginCancelled();
        }
    }

    public static String getEmail() {
        // Returns null unless the text contains an @.
        if (instance.email != null) {
            String result = instance.email.getText();
            if (result != null && result.contains("@")) return result;
        }
        return null;
    }

    public static void login () {
        // Does nothing if the dialog is already showing. The active flag is set before the dialog
        // becomes visible.
        if (!instance.isVisible()) {
            Connection.setLoginActive(true);
            if (instance.email.getText().length() > 0) instance.password.grabFocus();
            instance.setVisible(true);
        }
    }

    public static boolean active() {
        return instance.isVisible();
    }

    public static void queue() { queued = true; }

    /**
     * Runs once, when the dialog opens. It briefly keeps the dialog on top, clicks 10 pixels right
     * of and below the point from getCentre, and puts the pointer back. Any failure is ignored.
     * The finally block turns off always-on-top and removes this listener.
     */
    private class WixHackListener extends WindowAdapter {

        @Override
        public void windowOpened(WindowEvent e){
            try {
                setAlwaysOnTop(true);
                Robot robot = new Robot();
                Point found = MouseInfo.getPointerInfo().getLocation();
                Point centre = getCentre();
                robot.mouseMove(centre.x + 10, centre.y + 10);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseMove(found.x, found.y);
            } catch (Exception ignored) {
            } finally {
                setAlwaysOnTop(false);
                Login.this.removeWindowListener(wixHackListener);
            }
        }
    }
}
