/*
 * Collects settings for a destination database in a Swing form, checks and saves them, and then
 * starts the data migration. The constructor builds the form and preselects the database type
 * opposite to the source type that CreateDestDb reports, filling defaults from its stored details.
 * Switching the type shows or hides the SQL Server-only rows and shifts the rows below them. Test
 * checks connectivity only. Save and Start saves the details, asks for the migration type and
 * production use, checks collation, rewrites db_migration.conf and runs Starter on a separate
 * thread. The static flags isServerMigration, isProduction and skipSanity are set from these
 * dialogs, and checkSource and updateConfFile read isProduction, so the production prompt has to
 * come first.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * The frame places its components with absolute pixel bounds. Rows sit 60 or 120 pixels lower
 * while SQL Server is selected, which leaves room for the host type, connect-using and instance
 * rows.
 */
public class CreateDestDbGUI extends JFrame {

	/**
	 * Default master key that CreateDestDb loads whenever SQL Server is shown. doSaveDBOperation
	 * uses a local variable of the same name for the encrypted text, so this field keeps the plain
	 * default.
	 */
	private String masKey;
	/**
	 * Type that was shown before the latest combo change. The type listener shifts rows only when
	 * the new type differs from it, so selecting the same type again moves nothing. It starts as
	 * the combo's first item.
	 */
	private String prevServerType = "SQL Server";
	/**
	 * Thread started by dbmigration to run migrateDb; nothing in this class waits on it.
	 */
	private static Thread migrateThread;

	
	private static Logger logger = Logger.getLogger(CreateDestDbGUI.class.getName());
	
	/**
	 * Set to true only when Server Migration is chosen in the migration type dialog; nothing in
	 * this class resets it.
	 */
	public static boolean isServerMigration = false;  // Server Migration
	/**
	 * Result of getProductionConfirmation. checkSource and updateConfFile both read it, so it has
	 * to be assigned before either of them runs.
	 */
	public static boolean isProduction = false;
	/**
	 * Set to true when the production prompt is answered with No.
	 */
	public static boolean skipSanity = false;

	/**
	 * Root directory used by updateConfFile to find conf/db_migration.conf; it is resolved once,
	 * when the class loads.
	 */
	private static String serverHome = SDDataManager.getInstance().getRootDir();
	private static String separator = File.separator;
	
	/**
	 * Progress window shown by dbmigration. It is null in a headless environment, where
	 * constructing a JFrame would throw HeadlessException.
	 */
	public static JFrame frame = java.awt.GraphicsEnvironment.isHeadless() ? null : new JFrame("DB Migration Progress");

	public CreateDestDbGUI() {
		initComponents();
	}

	/**
	 * Creates every component and then wires listeners and bounds. The type listener is registered
	 * before the initial type is selected, and all positions are set only after that selection.
	 * Failures while reading stored details from CreateDestDb are printed and leave the fields as
	 * far as they had been filled.
	 */
	private void initComponents() {
		serverTypeLabel = new JLabel();
		headingLabel = new JLabel();
		serverType = new JComboBox();
		sqlinstance = new JComboBox();
		sqlinstancelabel = new JLabel();
		addressLabel = new JLabel();
		serverAddress = new JTextField();
		port = new JTextField();
		dblabel = new JLabel();
		portlabel = new JLabel();
		database = new JTextField();
		userLabel = new JLabel();
		userName = new JTextField();
		pwdlabel = new JLabel();
		masterKeyLabel = new JLabel();
		password = new JPasswordField();
		masterKey = new JPasswordField();
		cancelButton = new JToggleButton();
		testButton = new JToggleButton();
		saveButton = new JToggleButton();
		hostTypeLabel = new JLabel();
		defaultRadioButton = new JRadioButton("Default");
		aoagRadioButton = new JRadioButton("AG");
		connectUsingLabel = new JLabel();
		sqlServerAuth = new JRadioButton("SQL Server Authentication");
		windowsAuth = new JRadioButton("Windows Authentication");

		// Shared by the help label's mouse handlers, which switch between this plain text and an
		// underlined HTML version while the pointer is over the label.
		String text = "( ? )";
		JLabel hyperlink = new JLabel(text);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		borderPanel.setBorder(BorderFactory.createTitledBorder("DB Migration"));

		headingLabel.setText("Configure Destination Database");
		add(headingLabel);
		headingLabel.setBounds(120, 30, 250, 20);

		serverTypeLabel.setText("Server Type");
		add(serverTypeLabel);
		serverTypeLabel.setBounds(40, 70, 100, 20);

		serverType.setModel(new DefaultComboBoxModel(new String[] { "SQL Server", "PostgreSQL Server" }));
		add(serverType);
		serverType.setBounds(180, 70, 180, 24);

		// Handles a type change in four steps. It reloads the stored details for the new type,
		// shows or hides the SQL Server-only rows, shifts the rows when the previous type differs,
		// and fills the fields. The shifts use the same 60 and 120 pixel offsets as the initial
		// bounds further down.
		serverType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				HashMap hash = null;
				String stype = serverType.getSelectedItem().toString();
				try {
					// SQL Server clears host, database, user and password. It restores only the
					// stored port, host type and authentication mode, and refills the master key
					// field with the default key.
					if ("SQL Server".equals(stype)) {
						hash = CreateDestDb.getDBDetails("mssql", true);
						sqlinstance.setVisible(true);
						sqlinstancelabel.setVisible(true);
						hostTypeLabel.setVisible(true);
						defaultRadioButton.setVisible(true);
						aoagRadioButton.setVisible(true);
						hyperlink.setVisible(true);
						masterKeyLabel.setVisible(true);
						masterKey.setVisible(true);
						masKey = CreateDestDb.loadDefaultMasterKeyfrom_mssql();
						masterKey.setText(masKey);
						// The authentication choice is made visible only on Windows.
						if(CreateDestDb.getIsWindowsOS()){
							connectUsingLabel.setVisible(true);
							windowsAuth.setVisible(true);
							sqlServerAuth.setVisible(true);
						}
						//additional checing ADded for Changing the UI If the prev.type is Postgresql.
						if("PostgreSQL Server".equals(prevServerType)){
							// Example: coming from PostgreSQL, the Host Name row moves from y 140
							// to 200 and the Database row from 200 to 320. These match the bounds
							// computed with inc set to 60 and then 120.
							portlabel.setLocation((int)portlabel.getLocation().getX(),(int)portlabel.getLocation().getY()+60);
							port.setLocation((int)port.getLocation().getX(),(int)port.getLocation().getY()+60);
							addressLabel.setLocation((int)addressLabel.getLocation().getX(),(int)addressLabel.getLocation().getY()+60);
							serverAddress.setLocation((int)serverAddress.getLocation().getX(),(int)serverAddress.getLocation().getY()+60);
							database.setLocation((int)database.getLocation().getX(),(int)database.getLocation().getY()+120);
							dblabel.setLocation((int)dblabel.getLocation().getX(),(int)dblabel.getLocation().getY()+120);
							userLabel.setLocation((int)userLabel.getLocation().getX(),(int)userLabel.getLocation().getY()+120);
							userName.setLocation((int)userName.getLocation().getX(),(int)userName.getLocation().getY()+120);
							pwdlabel.setLocation((int)pwdlabel.getLocation().getX(),(int)pwdlabel.getLocation().getY()+120);
							password.setLocation((int)password.getLocation().getX(),(int)password.getLocation().getY()+120);
							masterKeyLabel.setLocation((int)(masterKeyLabel.getLocation().getX()),(int)(masterKeyLabel.getLocation().getY())+120);
							masterKey.setLocation((int)(masterKey.getLocation().getX()),(int)(masterKey.getLocation().getY())+120);
							saveButton.setLocation((int)(saveButton.getLocation().getX()),(int)(saveButton.getLocation().getY())+120);
							cancelButton.setLocation((int)(cancelButton.getLocation().getX()),(int)(cancelButton.getLocation().getY())+120);
							testButton.setLocation((int)(testButton.getLocation().getX()),(int)(testButton.getLocation().getY())+120);

						}
						serverAddress.setText("");
						port.setText(hash.get("PORT").toString());
						database.setText("");
						userName.setText("");
						password.setText("");
						
						// AOAG is compared as text, so a stored Boolean true and the String "true"
						// both select AG; any other value selects Default.
						if(hash.get("AOAG").toString().equals("true")) {
							aoagRadioButton.setSelected(true);
						}else {
							defaultRadioButton.setSelected(true);
						}
						
						// With Windows authentication the credentials are cleared and locked, as
						// the windowsAuth button handler does.
						if((Boolean)hash.get("windowsAuth")){
							windowsAuth.setSelected(true);
							userName.setEnabled(false);
							password.setEnabled(false);
							userName.setBackground(Color.LIGHT_GRAY);
							password.setBackground(Color.LIGHT_GRAY);
							userName.setText("");
							password.setText("");
						} else {
							sqlServerAuth.setSelected(true);
						}
					} else if ("PostgreSQL Server".equals(stype)) {
						// PostgreSQL fills host, user and password from the stored details and
						// clears port and database, the reverse of the SQL Server branch.
						hash = CreateDestDb.getDBDetails("postgres", true);
						sqlinstance.setVisible(false);
						sqlinstancelabel.setVisible(false);
						masterKeyLabel.setVisible(false);
						masterKey.setVisible(false);
						hostTypeLabel.setVisible(false);
						defaultRadioButton.setVisible(false);
						aoagRadioButton.setVisible(false);
						hyperlink.setVisible(false);
						
						connectUsingLabel.setVisible(false);
						windowsAuth.setVisible(false);
						sqlServerAuth.setVisible(false);

						// Moving the rows back up also re-enables the credential fields, which
						// Windows authentication may have disabled.
						if("SQL Server".equals(prevServerType)){
							portlabel.setLocation((int)portlabel.getLocation().getX(),(int)portlabel.getLocation().getY()-60);
							port.setLocation((int)port.getLocation().getX(),(int)port.getLocation().getY()-60);
							addressLabel.setLocation((int)addressLabel.getLocation().getX(),(int)addressLabel.getLocation().getY()-60);
							serverAddress.setLocation((int)serverAddress.getLocation().getX(),(int)serverAddress.getLocation().getY()-60);
							database.setLocation((int)database.getLocation().getX(),(int)database.getLocation().getY()-120);
							dblabel.setLocation((int)dblabel.getLocation().getX(),(int)dblabel.getLocation().getY()-120);
							userLabel.setLocation((int)userLabel.getLocation().getX(),(int)userLabel.getLocation().getY()-120);
							userName.setLocation((int)userName.getLocation().getX(),(int)userName.getLocation().getY()-120);
							userName.setEnabled(true);
							userName.setBackground(Color.WHITE);
							pwdlabel.setLocation((int)pwdlabel.getLocation().getX(),(int)pwdlabel.getLocation().getY()-120);
							password.setLocation((int)password.getLocation().getX(),(int)password.getLocation().getY()-120);
							password.setEnabled(true);
							password.setBackground(Color.WHITE);
							masterKeyLabel.setLocation((int)(masterKeyLabel.getLocation().getX()),(int)(masterKeyLabel.getLocation().getY())-120);
							masterKey.setLocation((int)(masterKey.getLocation().getX()),(int)(masterKey.getLocation().getY())-120);
							saveButton.setLocation((int)(saveButton.getLocation().getX()),(int)(saveButton.getLocation().getY())-120);
							cancelButton.setLocation((int)(cancelButton.getLocation().getX()),(int)(cancelButton.getLocation().getY())-120);
							testButton.setLocation((int)(testButton.getLocation().getX()),(int)(testButton.getLocation().getY())-120);

						}
						
						serverAddress.setText(hash.get("HOST").toString());
						port.setText("");
						database.setText("");
						userName.setText(hash.get("USER").toString());
						password.setText(hash.get("PASSWORD").toString());

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Recorded after the branches, even when one of them threw, so the next change is
				// compared with this type.
				prevServerType = stype;
			}
		});

		// The destination defaults to the opposite of the source: a Mssql source selects
		// PostgreSQL Server, and a Postgres source selects SQL Server.
		HashMap hash = null;
		try {
			String stype = CreateDestDb.getSourceDBType();
			if("Mssql".equals(stype)) {
				hash = CreateDestDb.getDBDetails("postgres", true);
				stype = "PostgreSQL Server";
				sqlinstance.setVisible(false);
				sqlinstancelabel.setVisible(false);
				masterKeyLabel.setVisible(false);
				masterKey.setVisible(false);
				hostTypeLabel.setVisible(false);
				defaultRadioButton.setVisible(false);
				aoagRadioButton.setVisible(false);
				connectUsingLabel.setVisible(false);
				windowsAuth.setVisible(false);
				sqlServerAuth.setVisible(false);
				serverAddress.setText(hash.get("HOST").toString());
				port.setText("");
				database.setText("");
				userName.setText(hash.get("USER").toString());
				password.setText(hash.get("PASSWORD").toString());
			}
			else if("Postgres".equals(stype)) {
				hash = CreateDestDb.getDBDetails("mssql", true);
				stype = "SQL Server";
				sqlinstance.setVisible(true);
				sqlinstancelabel.setVisible(true);
				masterKeyLabel.setVisible(true);
				masterKey.setVisible(true);
				hostTypeLabel.setVisible(true);
				defaultRadioButton.setVisible(true);
				aoagRadioButton.setVisible(true);
				// The authentication rows are hidden first and shown again only on Windows, so on
				// other systems they stay hidden.
				connectUsingLabel.setVisible(false);
				windowsAuth.setVisible(false);
				sqlServerAuth.setVisible(false);
				if(CreateDestDb.getIsWindowsOS()){
					connectUsingLabel.setVisible(true);
					windowsAuth.setVisible(true);
					sqlServerAuth.setVisible(true);
				}
				serverAddress.setText("");
				port.setText(hash.get("PORT").toString());
				database.setText("");
				userName.setText("");
				password.setText("");
				
				if(hash.get("AOAG").toString().equals("true")) {
					aoagRadioButton.setSelected(true);
				}else {
					defaultRadioButton.setSelected(true);
				}
				
				if((Boolean)hash.get("windowsAuth")){
					windowsAuth.setSelected(true);
					userName.setEnabled(false);
					password.setEnabled(false);
					userName.setBackground(Color.LIGHT_GRAY);
					password.setBackground(Color.LIGHT_GRAY);
					userName.setText("");
					password.setText("");
				} else {
					sqlServerAuth.setSelected(true);
				}


			}

			// Changing the selection here can run the type listener above before any bounds exist.
			// The final positions come from the setBounds calls below, which compute inc from this
			// selection.
			serverType.setSelectedItem(stype);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String stype = null;
		hostTypeLabel.setText("Host Type");
		add(hostTypeLabel);
		hostTypeLabel.setBounds(40, 110, 200, 15);

		//add radio buttons
		ButtonGroup hostTypeGroup = new ButtonGroup();
		// The group makes Default and AG mutually exclusive.
		hostTypeGroup.add(defaultRadioButton);
		hostTypeGroup.add(aoagRadioButton);

		add(defaultRadioButton);
		defaultRadioButton.setBounds(180, 110, 80, 15);
		add(aoagRadioButton);
		aoagRadioButton.setBounds(270, 110, 70, 15);

		hyperlink.setForeground(Color.BLUE.darker());
		hyperlink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		hyperlink.setToolTipText("AOAG Help");

		// Opens the help page in the default browser. A failure, such as a desktop without browse
		// support, is only printed.
		hyperlink.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("https://help.servicedeskplus.com/mssql-aoag/"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hyperlink.setText(text);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				hyperlink.setText("<html><a href=''>"+text+"</a></html>");
			}
		});
		add(hyperlink);
		hyperlink.setBounds(350, 110, 50, 15);
		
		//Connect using (SQL Auth / Windows Auth)

		connectUsingLabel.setText("Connect Using:");
		add(connectUsingLabel);
		connectUsingLabel.setBounds(40, 140, 200, 15);

		//add radio buttons
		ButtonGroup authGroup = new ButtonGroup();
		// Only one authentication mode can be selected at a time.
		authGroup.add(sqlServerAuth);
		authGroup.add(windowsAuth);

		add(sqlServerAuth);
		sqlServerAuth.setBounds(150, 135, 200, 30);
		add(windowsAuth);
		windowsAuth.setBounds(150, 160, 200, 30);
		
		// Releasing Default rescans instances on the typed host over UDP, which can hold the event
		// thread for up to the six-second receive timeout. The new model selects its first entry,
		// and that entry fills host and port.
		defaultRadioButton.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				String stype = serverType.getSelectedItem().toString();
				if("SQL Server".equals(stype)){
					sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
					// With AG selected the instance list is still refreshed, but host and port
					// stay as typed.
					if(sqlinstance.getSelectedItem() != null && !aoagRadioButton.isSelected()){
						String instance_details = sqlinstance.getSelectedItem().toString();
						// Entries are "server;instance;port" as built by getNamedInstance, so
						// index 0 is the host and index 2 the port, absent when no TCP port is
						// listed.
						String[] values = instance_details.split(";");
						serverAddress.setText(values[0]);
						port.setText(values.length > 2 ? values[2] : "");
					}
				}
			}
		});
		
		// Re-enables the credential fields only while SQL Server is selected; any text they hold
		// is kept.
		sqlServerAuth.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e){
				String stype = serverType.getSelectedItem().toString();
				if("SQL Server".equals(stype)) {
					userName.setEnabled(true);
					password.setEnabled(true);
					userName.setBackground(Color.WHITE);
					password.setBackground(Color.WHITE);
				}
			}
		});
		
		// Windows authentication clears and locks the credentials, and checkConfiguration then
		// skips the user and password checks.
		windowsAuth.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String stype = serverType.getSelectedItem().toString();
				if("SQL Server".equals(stype)) {
					userName.setEnabled(false);
					password.setEnabled(false);
					userName.setText("");
					password.setText("");
					userName.setBackground(Color.LIGHT_GRAY);
					password.setBackground(Color.LIGHT_GRAY);
				}
			}
		});
		
		// Leaving the host field runs the same instance lookup as the Default button and fills
		// host and port from the first entry in the same way.
		serverAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				String stype = serverType.getSelectedItem().toString();
				if ("SQL Server".equals(stype)) {
					sqlinstance
							.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
					if (sqlinstance.getSelectedItem() != null && !aoagRadioButton.isSelected()) {
						String instance_details = sqlinstance.getSelectedItem()
								.toString();
						String[] values = instance_details.split(";");
						serverAddress.setText(values[0]);
						port.setText(values.length > 2 ? values[2] : ""); // no TCP port listed

					}
				}
			}
		});

		add(sqlinstancelabel);
		sqlinstancelabel.setText("Available SQL Server Instances");
		sqlinstancelabel.setBounds(40, 260, 420, 24);

		add(sqlinstance);
		sqlinstance.setBounds(40, 285, 320, 24);

		// Choosing an instance copies its host and, when present, its port into the fields.
		sqlinstance.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String instance_details = sqlinstance.getSelectedItem()
						.toString();
				String[] values = instance_details.split(";");
				serverAddress.setText(values[0]);
				port.setText(values.length > 2 ? values[2] : ""); // no TCP port listed
			}
		});

		// inc pushes rows down while SQL Server is selected. It is 60 for host and port, below the
		// host type and connect-using rows, and then 120 for the rows under the instance list,
		// which spans y 260 to 309.
		int inc =  0; // increment value for UI of MSSQL
		stype = serverType.getSelectedItem().toString();
		if("SQL Server".equals(stype)){
			inc = 60;
		} 

		addressLabel.setText("Host Name");
		add(addressLabel);
		addressLabel.setBounds(40, 140 + inc, 200, 15);

		add(serverAddress);
		serverAddress.setBounds(180, 140 + inc, 180, 19);

		add(portlabel);
		portlabel.setText("Port");
		portlabel.setBounds(40, 170 + inc, 200, 15);

		add(port);
		port.setBounds(180, 170 + inc, 180, 19);

		if("SQL Server".equals(stype)){
			inc = 120;
		}
		dblabel.setText("Database");
		add(dblabel);
		dblabel.setBounds(40, 200 + inc, 200, 15);

		add(database);
		database.setBounds(180, 200 + inc, 180, 19);

		userLabel.setText("User Name");
		add(userLabel);
		userLabel.setBounds(40, 230 + inc, 200, 15);

		add(userName);
		userName.setBounds(180, 230 + inc, 180, 19);

		pwdlabel.setText("Password");
		add(pwdlabel);
		pwdlabel.setBounds(40, 260 + inc, 200, 15);

		add(password);
		password.setBounds(180, 260 + inc, 180, 19);

		masterKeyLabel.setText("Master Key Password");
		add(masterKeyLabel);
		masterKeyLabel.setBounds(40, 290 + inc ,200,15);
		// The default key is loaded whatever type is selected; the field is hidden while
		// PostgreSQL is shown.
		try{
			masKey = CreateDestDb.loadDefaultMasterKeyfrom_mssql();
		}catch(Exception e){
			e.printStackTrace();
		}

		add(masterKey);
		masterKey.setText(masKey);
		masterKey.setBounds(180, 290 + inc,180,19);

		cancelButton.setText("Cancel");
		cancelButton.setToolTipText("Cancel");
		add(cancelButton);
		cancelButton.setBounds(190, 330+inc, 80, 25);
		// Cancel exits the JVM at once and saves nothing.
		cancelButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				System.exit(0);
			}
		});

		// Enter or Space released while Cancel has focus exits, as the other buttons act.
		cancelButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keycode = e.getKeyCode();
				if (keycode == KeyEvent.VK_ENTER || keycode == KeyEvent.VK_SPACE) {
					System.exit(0);
				}
			}
		});

		testButton.setText("Test");
		testButton.setToolTipText("Test");
		add(testButton);
		testButton.setBounds(280, 330+inc, 80, 25);

		// Test runs doCheckDBOperation on the event thread when the mouse or the Enter or Space
		// key is released.
		testButton.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				doCheckDBOperation();
			}
		});

		testButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keycode = e.getKeyCode();
				if (keycode == KeyEvent.VK_ENTER || keycode == KeyEvent.VK_SPACE) {
					doCheckDBOperation();
				}
			}
		});
		
		saveButton.setText("Save and Start");
		saveButton.setToolTipText("Save and Start");
		add(saveButton);
		saveButton.setBounds(60, 330 + inc, 120, 25);

		// Saving runs doSaveDBOperation on the event thread, so its dialogs and checks block the
		// form until they finish.
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				doSaveDBOperation();
			}
		});

		saveButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keycode = e.getKeyCode();
				if (keycode == KeyEvent.VK_ENTER || keycode == KeyEvent.VK_SPACE) {
					doSaveDBOperation();
				}
			}
		});

		add(borderPanel);
		borderPanel.setBounds(0, 0, 350, 400);
	}
	/**
	 * Validates the fields, maps the combo choice to mssql or postgres, and asks CreateDestDb
	 * whether a connection succeeds. Only the exact reply "yes" counts as success; any other reply
	 * is shown as it is. If the call throws, its message is shown first, followed by a second
	 * dialog with the default "no".
	 */
	private void doCheckDBOperation() {
		String stype = serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = port.getText();
		String db = database.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		boolean isWindowAuth = windowsAuth.isSelected();
		// Starts as postgres and becomes mssql only when SQL Server is selected.
		String serverType = "postgres";
		boolean validation = checkConfiguration(sname, sport, db, uname, pwd, isWindowAuth);
		if(validation) {
			if("SQL Server".equals(stype)){
				serverType = "mssql";
			}
			String running = "no";
			try{
				running = CreateDestDb.isDBServerRunning(serverType,sname,sport,db,uname,pwd,isWindowAuth);
			}
			catch(Exception e){
				JOptionPane.showMessageDialog(null,e.getMessage());
				e.printStackTrace();
			}
			if("yes".equals(running)){
				JOptionPane.showMessageDialog(null,"Connection Established.");
			}
			else{
				JOptionPane.showMessageDialog(null,running);
			}
		}
	}
	/**
	 * Sends a one-byte request to UDP port 1434 on the host and parses the single reply into
	 * entries of the form server;instance;port. Errors show a dialog or are printed. Parsing still
	 * runs over the untouched zero-filled buffer, whose NUL characters trim removes, so the result
	 * is then empty.
	 */
	private Object[] getNamedInstance(String hostName) {
		byte[] bytBuffer = new byte[1024];
		try (DatagramSocket ds = new DatagramSocket()) {
			// When no reply arrives, receive ends after 6000 ms with a timeout, which the generic
			// catch handles.
			ds.setSoTimeout(6000);
			InetAddress iadd = InetAddress.getByName(hostName);
			// Connecting the datagram socket allows a refused port to surface as
			// PortUnreachableException on send or receive.
			ds.connect(iadd, 1434);
			byte msg[] = { (byte) 2 };

			DatagramPacket dp = new DatagramPacket(msg, msg.length);

			ds.send(dp);

			DatagramPacket dpr = new DatagramPacket(bytBuffer,
					bytBuffer.length);

			ds.receive(dpr);
		} catch (PortUnreachableException ure) {
			String msg = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
			msg += "1) SQL server is not installed in "+hostName+"\n";
			msg += "2) There is a firewall blocking port 1434 on the server\n";
			msg += "3) If you are using SQL Server 2005, Please start the 'SQL Server Browser' from the Services\n";
			JOptionPane.showMessageDialog(null, msg);
		}catch (UnknownHostException uhe) {
			JOptionPane.showMessageDialog(null, "Unknown host : "+hostName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Decodes the whole 1024-byte buffer with the platform charset. The trailing NULs end up
		// in the last chunk, where trim removes them.
		String instances = new String(bytBuffer);
		ConsoleOut.println("Available Instances : "+instances);
		// Instances are separated by ";;", and each one is a flat list of key;value fields.
		// Example: "ServerName;HOST1;InstanceName;INST1;tcp;1433" yields "HOST1;INST1;1433", and
		// the same entry without the tcp pair yields "HOST1;INST1".
		String[] instance = instances.split(";;");
		int len = instance.length;
		Vector v = new Vector();
		for (int i = 0; i < len; i++) {
			if (!instance[i].trim().equals("")) {
				String[] temp = instance[i].split(";");
				int l = temp.length;
				String val = "";
				// entries come as key;value pairs
				for (int j = 0; j < l; j += 2) {
					// Keys are matched with indexOf, so any key that contains one of the three
					// words counts. The output order follows the order of fields in the reply.
					if (temp[j]
							.indexOf("ServerName") >= 0) {
						val += temp[j + 1].trim();
					} else if (temp[j]
							.indexOf("InstanceName") >= 0) {
						val += ";" + temp[j + 1].trim();
					}
					else if (temp[j]
							.indexOf("tcp") >= 0) {
						val += ";" + temp[j + 1].trim();
					}

				}
				v.add(val);
			}
		}
		return v.toArray();

	}
	/**
	 * Runs the whole save path on the event thread. For SQL Server it first encrypts the master
	 * key. It then validates and saves through CreateDestDb. On success it asks for the migration
	 * type and production use, checks collation, rewrites the migration conf, closes the form,
	 * stores the destination and starts the migration. Any exception on the way is printed and
	 * shown in an error dialog.
	 */
	private void doSaveDBOperation()
	{
		// The product name chooses the folder name quoted in the Server Migration text; a null
		// name, or one matching none of the checks, keeps the first value.
		String productName = SDDataManager.getInstance().getProductName();
		String prod = "servicedesk";
		if(productName != null){
			String productNameLowerCase = productName.toLowerCase();
			if(productNameLowerCase.contains("assetexplorer")){
				prod = "assetexplorer";
			}else if(productNameLowerCase.contains("msp")){
				prod = "mspdesk";
			}else if(productNameLowerCase.contains("supportcenter")){
				prod = "supportcenterplus";
			}
		}
		String stype = serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = port.getText();
		String db = database.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		// Local variable that shadows the field. It stays empty for PostgreSQL, and for SQL Server
		// it holds the AES-256 encryption of the typed key, or stays empty if encryption throws.
		String masKey = "";
		boolean isWindowsAuth = windowsAuth.isSelected();
		boolean isAOAG = aoagRadioButton.isSelected();
		
		JPanel panel = new JPanel();
		JLabel promptLabel = new JLabel();
		JRadioButton serverMigration = new JRadioButton("Server Migration: Migrates data between 2 servers or 2 databases of different installations.\n\nZipped file(s) under <"+ prod +"/dbMigrationFileBackup> folder in the source server should be extracted to <"+ prod +"> folder in destination server before server start up.");
		JRadioButton dataMigration = new JRadioButton("Data Migration: Migrates data between 2 databases of the same installation.Files/Attachments are not migrated.");
		promptLabel.setText("<html>Choose a migration type to proceed.<br><br></html>");

		// add radio buttons to a group
		ButtonGroup migrationTypeGroup = new ButtonGroup();
		migrationTypeGroup.add(serverMigration);
		migrationTypeGroup.add(dataMigration);

		serverMigration.setBounds(0, 110, 80, 15);
		dataMigration.setBounds(10, 210, 80, 15);

		Box box = Box.createVerticalBox();
		box.add(promptLabel);
		box.add(dataMigration);
		box.add(serverMigration);

		panel.add(box);
		panel.setSize(600,200);


		// showOptionDialog returns the chosen index: 0 for Proceed, 1 for Cancel, and CLOSED_OPTION
		// when the dialog is closed.
		Object[] option = { "Proceed", "Cancel" };
		// Data Migration is preselected, so Proceed with no change keeps isServerMigration false.
		dataMigration.setSelected(true);

		if("SQL Server".equals(stype)){
			try{
				// Installs the AES-256 implementation into CryptoUtil before the encrypt call.
				CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
				masKey = CryptoUtil.encrypt(masterKey.getText());
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		boolean validation = checkConfiguration(sname, sport, db, uname, pwd, isWindowsAuth);
		if (validation) {
			try {
				
				String success = stype+" configured.";

				if("SQL Server".equals(stype)){
					String message = CreateDestDb.saveDetails("mssql", sname, sport, uname, pwd, db, masKey, isWindowsAuth);
					// The save counts as successful unless the message contains either of the two
					// phrases checked. Only then is the AG choice stored as the AOAG parameter.
					if(message.indexOf("Database server not configured") < 0 && message.indexOf("Microsoft SQL Server 2005") < 0){
						CreateDestDb.setParam("AOAG", Boolean.toString(isAOAG));
						// The migration type dialog comes before the production prompt. Cancel or
						// closing it exits before anything else changes, although the destination
						// details are already saved by then.
						int n = JOptionPane.showOptionDialog(null, panel, "Migration Type", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, option, null);
						if(n == 1){
							System.exit(0);
						}
						else if(n == 0){
							if(serverMigration.isSelected()){
								ConsoleOut.println("Server Migration selected");
								isServerMigration = true;
							}
							else{
								ConsoleOut.println("Data Migration selected");
							}
						}
						else if(n == JOptionPane.CLOSED_OPTION) {
							System.exit(0);
						}
						// isProduction must be set before checkSource and updateConfFile read it.
						// The form is disposed only after the conf file has been rewritten.
						isProduction = getProductionConfirmation();
						checkSource();
						updateConfFile();
						dispose();
						// The destination type is stored before dbmigration starts the migration
						// thread.
						CreateDestDb.storeDestDb("mssql");
						dbmigration("Mssql");
					}
					else{
						JOptionPane.showMessageDialog(null,message,"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
				
				// PostgreSQL saves without a master key or authentication options, and only one
				// error phrase is checked.
				if("PostgreSQL Server".equals(stype)){
					String message =CreateDestDb.saveDetails("postgres",sname,sport,uname,pwd,db);
					if(message.indexOf("Database server not configured") >= 0){
						JOptionPane.showMessageDialog(null,message,"Error",JOptionPane.ERROR_MESSAGE);
					}
					else{

						int n = JOptionPane.showOptionDialog(null, panel, "Migration Type", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, option, null);
						if(n == 1){
							System.exit(0);
						}
						else if(n == 0){
							if(serverMigration.isSelected()){
								ConsoleOut.println("Server Migration selected");
								isServerMigration = true;
							}
							else{
								ConsoleOut.println("Data Migration selected");
							}
						}
						else if(n == JOptionPane.CLOSED_OPTION){
							System.exit(0);
						}
						isProduction = getProductionConfirmation();
						checkSource();
						// Only the PostgreSQL path checks the destination collation here, after
						// checkSource has checked the source. An exception lands in the catch
						// below before the conf file is touched.
						CreateDestDb.checkCollationDest(sname,sport,uname,pwd,db);
						updateConfFile();
						dispose();
						CreateDestDb.storeDestDb("postgres");
						dbmigration("Postgres");
					}
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				ConsoleOut.println(ex.getMessage());
				JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

	}
	
	/**
	 * Checks only a Postgres source. When the source database is not the bundled one, production
	 * was chosen and the source collation check fails, it explains the mismatch on the console or
	 * in a dialog and exits the JVM. Every other case returns normally, and so does any exception,
	 * which is only printed.
	 */
	public static void checkSource(){
		String source = CreateDestDb.getSourceDBType();
		try{
			if("Postgres".equalsIgnoreCase(source)){
				// The collation result is taken first. The adapter below is built from the
				// persistence configuration only to learn whether the database is bundled.
				boolean collate = CreateDestDb.checkCollationSource();
				PersistenceInitializer.loadPersistenceConfigurations();
				Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
				dbProps.putAll(PersistenceInitializer.getConfigurationProps(PersistenceInitializer.getConfigurationValue("DBName")));
				DBAdapter dbAdapter  = PersistenceInitializer.createDBAdapter(dbProps);
				dbAdapter.initialize(dbProps);
				if(!(dbAdapter.isBundledDB())){
					if(isProduction && !collate){
						if(CreateDestDb.isConsole){
							String message = "Collation type mismatch between source server and destination server.\n\nPlease note that the supported collation type for database migration is C.\n\nTo have the collation type as C, you can move the data from external Postgres to bundled Postgres using the backup & restore process and then proceed with the database Migration.\nCheck the below link for steps.\nhttps://help.servicedeskplus.com/general-features/back-up-servicedesk-plus.html\nhttps://help.servicedeskplus.com/general-features/restore-process.html";
							ConsoleOut.println("\n"+message+"\n");
							System.exit(0);
						} else{
							// GridBag rows 1 to 3 stack the message and the two clickable help
							// links; each link opens its page in the default browser.
							JPanel panel = new JPanel(new GridBagLayout());
							JLabel messageLabel = new JLabel("<html>Collation type mismatch between source server and destination server.<br><br>Please note that the supported collation type for database migration is C.<br><br>To have the collation type as C, you can move the data from external Postgres to bundled Postgres using the backup & restore process and then proceed with the database Migration.<br><br>Check the below link for steps.</html>");
							messageLabel.setVerticalAlignment(SwingConstants.BOTTOM);
							messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
							GridBagConstraints messageConstraints = new GridBagConstraints();
							messageConstraints.gridx = 0;
							messageConstraints.gridy = 1;
							messageConstraints.anchor = GridBagConstraints.LINE_START;
							panel.add(messageLabel, messageConstraints);
							JLabel backupLinkLabel = new JLabel("<html><a href=''>https://help.servicedeskplus.com/general-features/back-up-servicedesk-plus.html</a></html>");
							backupLinkLabel.setHorizontalAlignment(SwingConstants.LEFT);
							backupLinkLabel.setVerticalAlignment(SwingConstants.BOTTOM);
							backupLinkLabel.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseEntered(MouseEvent e) {
									backupLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
								}
								@Override
								public void mouseExited(MouseEvent e) {
									backupLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								}
								@Override
								public void mouseClicked(MouseEvent e) {
									try {
										Desktop.getDesktop().browse(new URI("https://help.servicedeskplus.com/general-features/back-up-servicedesk-plus.html"));
									} catch (IOException | URISyntaxException ex) {
										ex.printStackTrace();
									}
								}
							});

							GridBagConstraints backupLinkConstraints = new GridBagConstraints();
							backupLinkConstraints.gridx = 0;
							backupLinkConstraints.gridy = 2;
							backupLinkConstraints.anchor = GridBagConstraints.LINE_START;
							backupLinkConstraints.insets = new Insets(6,0,5,0);
							panel.add(backupLinkLabel, backupLinkConstraints);
							JLabel restoreLinkLabel = new JLabel("<html><a href=''>https://help.servicedeskplus.com/general-features/restore-process.html</a></html>");
							restoreLinkLabel.setHorizontalAlignment(SwingConstants.LEFT);
							restoreLinkLabel.setVerticalAlignment(SwingConstants.BOTTOM);
							restoreLinkLabel.addMouseListener(new MouseAdapter() {
								@Override
								public void mouseEntered(MouseEvent e) {
									restoreLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
								}
								@Override
								public void mouseExited(MouseEvent e) {
									restoreLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
								}
								@Override
								public void mouseClicked(MouseEvent e) {
									try {
										Desktop.getDesktop().browse(new URI("https://help.servicedeskplus.com/general-features/restore-process.html"));
									} catch (IOException | URISyntaxException ex) {
										ex.printStackTrace();
									}
								}
							});
							GridBagConstraints restoreLinkConstraints = new GridBagConstraints();
							restoreLinkConstraints.gridx = 0;
							restoreLinkConstraints.gridy = 3;
							restoreLinkConstraints.anchor = GridBagConstraints.LINE_START;
							panel.add(restoreLinkLabel,restoreLinkConstraints);
							// Exits as soon as the dialog is dismissed, so the caller never
							// resumes.
							JOptionPane.showMessageDialog(null, panel,"Error",JOptionPane.ERROR_MESSAGE);
							System.exit(0);
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * In GUI mode, shows the progress window and guards its close button with a confirmation. In
	 * every mode it then runs migrateDb on a new thread and returns at once.
	 */
	public static void dbmigration(String stype) {
		if(!CreateDestDb.isConsole){
			String sourceDb = CreateDestDb.getSourceDBType();
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout());
			JLabel successLabel = new JLabel();
			JLabel message = new JLabel();
			successLabel.setText("Dbmigration on process...");
			message.setText("Migrating data from "+sourceDb+" --to--> "+stype);
			panel.add(successLabel);
			panel.add(message);
			// The animation is loaded from a path relative to the working directory; if the file
			// is missing, the label shows no image.
			ImageIcon myPicture = new ImageIcon("../images/DB-migration.gif");
			JLabel animationLabel = new JLabel(myPicture);
			panel.add(animationLabel);
			
			frame.add(panel);
			frame.setSize(390, 250);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// Closing the window does nothing by itself; the window listener below decides whether
			// to exit.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					// Only Yes exits. No, or closing this prompt (CLOSED_OPTION), leaves the
					// window open.
					int n = JOptionPane.showConfirmDialog(null, "Are you sure you want to exit?", "DBMigration", JOptionPane.YES_NO_OPTION);
					if (n == JOptionPane.NO_OPTION){
						return;
					}
					else if (n == JOptionPane.YES_OPTION){
						// Yes disposes the window and exits the JVM, which also ends the migration
						// thread.
						frame.dispose();
						System.exit(0);
					}
				}
			});
		}
		// Exceptions from migrateDb are printed on the migration thread and do not reach the
		// progress window.
		Runnable migrate = new Runnable() {
            public void run() {
            	try {
					migrateDb(stype);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        };
        migrateThread = new Thread(migrate);
        migrateThread.start();
	}
	
	/**
	 * Yes means production. No means a test setup and sets skipSanity. Cancel, or closing
	 * the dialog, exits the JVM. An exception leaves the result false.
	 */
	protected boolean getProductionConfirmation() {
		String productName = SDDataManager.getInstance().getProductName();
		// A product name matching the one checked leads the message to mention only outgoing
		// servers and to leave out the sentence about incoming servers.
		boolean isAssetExplorer = productName != null && productName.toLowerCase().contains("assetexplorer");

		String mailServers = isAssetExplorer ? "the outgoing" : "the incoming and outgoing";
		String incomingDetails = isAssetExplorer ? "" : "Incoming mail server settings are deleted to prevent mails from your production mailbox being fetched in this instance.\n";

		String message = "Are you migrating this data to the production build ?\n\nSelecting 'No' will mark this instance as a test instance and delete "+ mailServers + " mail server settings.\n"
				+incomingDetails+
				"Outgoing mail server settings are deleted to prevent notifications being sent to users from this instance.\n\nTo cancel the migration, click 'Cancel'";
		String title = "Production Setup Confirmation";
		Boolean isConfirm = Boolean.FALSE;
		try {
			int n = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
			if(n == JOptionPane.NO_OPTION) {
				ConsoleOut.println("Test Setup selected");
				isConfirm = Boolean.FALSE;
				skipSanity = true;
			} else if (n == JOptionPane.YES_OPTION) {
				ConsoleOut.println("Production Setup selected");
				isConfirm = Boolean.TRUE;
			} else if (n == JOptionPane.CANCEL_OPTION) {
				System.exit(0);
			}
			else if (n == JOptionPane.CLOSED_OPTION) {
				System.exit(0);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isConfirm;
	} 


	/**
	 * Builds the argument array {"DBMigration", type, path of conf/DestDb.conf} and hands it to
	 * Starter.main. The type is matched without regard to case, so "Mssql" from doSaveDBOperation
	 * gives "mssql"; any other value leaves the second argument null.
	 */
	private static void migrateDb(String stype) throws Exception {
		String serverHome = SDDataManager.getInstance().getRootDir();
		String[] argument = new String[3];
		argument[0] = "DBMigration";
		argument[2] = serverHome+File.separator+"conf"+File.separator+"DestDb.conf";
		if("mssql".equalsIgnoreCase(stype)){
			 argument[1] = "mssql";
		}else if("postgres".equalsIgnoreCase(stype)){
			 argument[1] = "postgres";
		}
		// Clearing Charset's private cached default makes the next Charset.defaultCharset() call
		// derive the default again from the file.encoding property set just above.
		System.setProperty("file.encoding", "UTF-8");
		Field charset = Charset.class.getDeclaredField("defaultCharset");
		charset.setAccessible(true);
		charset.set(null, null);
		
		new Starter();
        Starter.main(argument);
	}


	/**
	 * Builds the form on the calling thread and shows it as a 400x550 window at (300, 200).
	 */
	public static void main(String[] args) throws Exception {
		CreateDestDbGUI form = new CreateDestDbGUI();
		form.setLocation(300, 200);
		form.setSize(400, 550);
		form.setVisible(true);
		form.setTitle("DB Migration");
	}

	/**
	 * Writes each line of conf/db_migration.conf into db_migration1.conf, then copies that file
	 * back over the original. The finally block deletes the temporary file. Each line is trimmed
	 * first, so the rewritten file loses leading and trailing spaces. Three keys are adjusted
	 * according to isProduction, and all other lines pass through unchanged. Errors are only
	 * printed.
	 */
	public static void updateConfFile() {
		String migrationConf =  serverHome+File.separator+"conf"+File.separator+"db_migration.conf";
		String temp = serverHome+File.separator+"conf"+File.separator+"db_migration1.conf";
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try{
			String line = null;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(migrationConf))));
			writer = new BufferedWriter(new FileWriter(new File(temp)));
			while((line = reader.readLine()) != null){
				line = line.trim();
				// For production the ignore-data line is commented out. Otherwise it is enabled
				// and the mail server tables are added to its list; replace removes every '#' in
				// the line, not only the first. Example:
				// "#migrate.table.ignore.data=A,IncomingMailServer" becomes
				// "migrate.table.ignore.data=A,IncomingMailServer,OutgoingMailServer,OutgoingEWSServer,IncomingEWSServer,IncomingMailAliases,OutgoingMailAliases,SMTPAuthLoginInfo".
				if((line.contains("migrate.table.ignore.data"))){
					if(isProduction){
						if(!line.startsWith("#")){
							line = "#"+line;
						}
					}
					else
					{
						if(line.startsWith("#")){
							line = line.replace("#", "");
						}
						String toReplace = null;
						String[] keyValue = line.split("=");
						List<String> tableNames = new ArrayList<String> ();
						if(keyValue.length > 1){
							String[] tables = keyValue[1].split(",");
							tableNames = new ArrayList<String> (Arrays.asList(tables));
						}
						
						String[] ignoreTables = {"OutgoingMailServer", "OutgoingEWSServer", "IncomingMailServer", "IncomingEWSServer", "IncomingMailAliases", "OutgoingMailAliases", "SMTPAuthLoginInfo"};
						List<String> ignoreTablesList = new ArrayList<String>(Arrays.asList(ignoreTables)); 
						tableNames.addAll(ignoreTablesList);
						// LinkedHashSet drops repeated names and keeps first-seen order, so
						// running the rewrite again leaves the list unchanged.
						Set<String> set = new LinkedHashSet<String>(tableNames);
						Iterator<String> table = set.iterator();
						while(table.hasNext()){
							String name = table.next();
							if(toReplace != null){
								toReplace = toReplace+","+name;
							}
							else
								toReplace = name;
						}
						line = keyValue[0]+"="+toReplace;
					}
				}
				// The handler1.row line follows the same rule, with three configuration tables
				// added instead.
				if((line.contains("handler1.row"))){
					if(isProduction){
						if(!line.startsWith("#")){
							line = "#"+line;
						}
					}
					else
					{
						if(line.startsWith("#")){
							line = line.replace("#", "");
						}
						String toReplace = null;
						String[] keyValue = line.split("=");
						List<String> tableNames = new ArrayList<String> ();
						// A line with nothing after '=' splits into the key alone. Example:
						// "handler1.row=" becomes
						// "handler1.row=GlobalConfig,OauthCredential,Schedule".
						if(keyValue.length > 1){
							String[] tables = keyValue[1].split(",");
							tableNames = new ArrayList<String> (Arrays.asList(tables));
						}
						
						String[] ignoreTables = {"GlobalConfig", "OauthCredential", "Schedule"};
						List<String> ignoreTablesList = new ArrayList<String>(Arrays.asList(ignoreTables)); 
						tableNames.addAll(ignoreTablesList);
						Set<String> set = new LinkedHashSet<String>(tableNames);
						Iterator<String> table = set.iterator();
						while(table.hasNext()){
							String name = table.next();
							if(toReplace != null){
								toReplace = toReplace+","+name;
							}
							else
								toReplace = name;
						}
						line = keyValue[0]+"="+toReplace;
					}
				}
				// The sanity test line follows the opposite rule: it is enabled for production and
				// commented out otherwise.
				if((line.contains("sanity.test.module")))
				{
					if(!isProduction && !line.startsWith("#")){
						line = "#"+line;
					}
					else if(isProduction && line.startsWith("#")){
						line = line.replace("#", "");
					}
				}
				writer.write(line);
				writer.newLine();
			}
			writer.flush();
			writer.close();
			reader.close();
			// The second pass copies the temporary file back over the original. Opening a
			// FileWriter on the original truncates it, so reading and writing that file at the
			// same time would lose its contents.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(temp))));
			writer = new BufferedWriter(new FileWriter(new File(migrationConf)));
			while((line = reader.readLine()) != null){
				writer.write(line,0,line.length());
				writer.newLine();
			}
			writer.flush();
			writer.close();
			reader.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(writer != null)
					writer.close();
				if(reader != null)
					reader.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Runs after success and failure alike, so the temporary file is removed either way.
			new File(temp).delete();
		}
	}

	/**
	 * Checks the fields in a fixed order and reports only the first failure in an error dialog.
	 * The empty checks use trimmed text, but the pattern checks use the raw text, so " db1" passes
	 * the empty check and fails the name pattern. With Windows authentication the user and
	 * password may be empty. Example: port "14a3" passes every earlier check and fails at
	 * parseInt.
	 */
	public static boolean checkConfiguration(String sname, String sport, String db, String uname, String pwd, boolean isWindowsAuth){

		String err = null;
		boolean validation = true;
		if(sname.trim().equals("")) {
			err = "Please enter the valid server address !!!";
			validation = false;
		} else if(sport.trim().equals("")) {
			err = "Please enter the valid server port !!!";
			validation = false;
		} else if(db.trim().equals("")) {
			err = "Please enter the valid database !!!";
			validation = false;
		} else if(uname.trim().equals("") && !isWindowsAuth) {
			err = "Please enter the valid username !!!";
			validation = false;
		} else if(pwd.trim().equals("") && !isWindowsAuth) {
			err = "Please enter the valid password !!!";
			validation = false;
		}	else if (!isValidConfiguration("DBName", db)) {
			err = "Invalid database name. Should start with an alphabet " +
					"and only alphabets(a to z A to Z), numbers(0 to 9) " +
					"and underscore(_) are allowed.";
			validation = false;
		} else if (!isValidConfiguration("Server", sname)) {
			err = "Inavlid Host Name / IP Address.";
			validation = false;
		} else {
			// parseInt only requires an integer, so 0 and negative ports pass.
			try {
				Integer.parseInt(sport);
			} catch(Exception e) {
				err = "Please enter the valid server port !!!";
				validation = false;
			}

		}

		if(!validation) {
			JOptionPane.showMessageDialog(null,err,"Close",JOptionPane.ERROR_MESSAGE);
		}

		return validation;
	}
	/**
	 * DBName accepts one or more letters, digits or underscores: "sales_db" passes and "my-db"
	 * fails. Server accepts up to 255 letters, digits, hyphens and dots: "db-01.local" passes and
	 * "db_01" fails. The Server pattern also matches an empty string, which checkConfiguration
	 * rejects earlier. Any other name returns false.
	 */
	public static boolean isValidConfiguration(String name, String value) {
		if ("DBName".equalsIgnoreCase(name)) {
			String regex = "[A-Za-z0-9_]+";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(value);
			return m.matches();
		} else if ("Server".equalsIgnoreCase(name)) {
			String regex = "^[a-zA-Z0-9-.]{0,255}$";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(value);
			return m.matches();
		}
		return false;
	}

	// Variables declaration
	private JLabel dblabel;
	private JLabel portlabel;
	private JLabel userLabel;
	private JLabel pwdlabel;
	private JLabel masterKeyLabel;
	private JPasswordField password;
	/**
	 * Hidden while PostgreSQL is selected; its text is encrypted only on the SQL Server save path.
	 */
	private JPasswordField masterKey;
	private JTextField serverAddress;
	private JTextField database;
	private JTextField userName;
	private JTextField port;
	private JToggleButton cancelButton;
	private JToggleButton testButton;
	private JToggleButton saveButton;
	/**
	 * Initialized with the object, so it already exists when initComponents sets its border and
	 * adds it.
	 */
	private JPanel borderPanel = new JPanel();
	private JLabel hostTypeLabel;
	private JRadioButton defaultRadioButton;
	private JRadioButton aoagRadioButton;
	private JLabel connectUsingLabel;
	private JRadioButton sqlServerAuth;
	private JRadioButton windowsAuth;
	private static WeakHashMap imageMap = new WeakHashMap(17);
    /**
     * Holds the display strings "SQL Server" and "PostgreSQL Server", which every handler compares
     * against.
     */
    private JComboBox serverType;
    /**
     * Entries are server;instance strings, with ;port appended when the reply lists a TCP port, as
     * built by getNamedInstance.
     */
    private JComboBox sqlinstance;
    private JLabel sqlinstancelabel;
    private JLabel serverTypeLabel;
    private JLabel addressLabel;
    private JLabel headingLabel;
}
