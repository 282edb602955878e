/*
 * Runs a restore of backup data, either from the command line or through a small Swing dialog that
 * collects the backup file path. In dialog mode, OK hands the path to Restore.main on a worker
 * thread. A second thread polls Restore's singleton error code every 100 ms and, once it leaves
 * -1, replaces the progress bar with Restore's error string and relabels Cancel as Close. The
 * dialog is also an Observer, so status text passed to update appears under the progress bar.
 * Cancel, Close and a permitted window close all end the JVM through System.exit.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.tools.Restore;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class RestoreDialog extends javax.swing.JDialog implements Observer {
    
    /** Creates new form RestoreDialog */
    public RestoreDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Stacks three rows in a vertical BoxLayout: instructions with a small-font note, the path
     * field with Browse, and the OK and Cancel buttons. pack sets an initial size, which main then
     * overrides with 450 by 150.
     */
    private void initComponents()
    {
        headerPanel = new javax.swing.JPanel();
        headerLabel = new javax.swing.JLabel();
        noteLabel = new javax.swing.JLabel();
        filePanel = new javax.swing.JPanel();
        backupFileText = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));
        
        // The window's close button does nothing by itself; the listener below routes it to
        // closeDialog, which refuses to close while a restore is running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Restore Data");
        setBackground(new java.awt.Color(231, 231, 231));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        headerPanel.setLayout(new java.awt.BorderLayout());
        
        headerLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        headerLabel.setText("<html><br>Please choose the data to be restored</html>");
        headerPanel.add(headerLabel, java.awt.BorderLayout.CENTER);
        
        noteLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        noteLabel.setText("Note : The existing data will be rewritten with the backup data");
        headerPanel.add(noteLabel, java.awt.BorderLayout.SOUTH);
        
        getContentPane().add(headerPanel);
        
        filePanel.setLayout(new java.awt.GridBagLayout());
        
        backupFileText.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        backupFileText.setMinimumSize(new java.awt.Dimension(44, 19));
        backupFileText.setPreferredSize(new java.awt.Dimension(250, 19));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The text field spans 11 grid columns and fills them horizontally, inset 44 pixels on the
        // left and 17 on the right before the Browse button.
        gridBagConstraints.gridwidth = 11;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 44, 0, 17);
        filePanel.add(backupFileText, gridBagConstraints);
        
        browseButton.setText("Browse");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        
        filePanel.add(browseButton, new java.awt.GridBagConstraints());
        
        getContentPane().add(filePanel);
        
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        
        buttonPanel.add(okButton);
        
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        
        buttonPanel.add(cancelButton);
        
        getContentPane().add(buttonPanel);
        
        pack();
    }
    
    /**
     * Ends the JVM rather than only disposing the dialog; after a restore this same button is
     * relabelled Close and still runs this method.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        System.exit(0);
    }
    
    /**
     * A null, empty or whitespace-only path shows a prompt and starts nothing. Otherwise the panel
     * is rebuilt for progress, both buttons are disabled, and three threads start: one runs the
     * restore, one shows the bar, one polls for the end. The untrimmed text is what Restore
     * receives.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        System.out.println("File name is :  "+backupFileText.getText());
        fileName = backupFileText.getText();
        if(fileName != null && !fileName.trim().equals(""))
        {
            // The hook is registered before the restore thread starts, so it is already in place
            // for any later JVM exit.
            Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
            headerLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            headerLabel.setText("<html><br>&nbsp;&nbsp;Restore data in progress . . .</html>");
            // filePanel is reused: the field and Browse button are removed and the layout switches
            // from GridBagLayout to BorderLayout, so the bar fills the centre with statusLabel
            // beneath it.
            filePanel.removeAll();
            restoreProgressBar = new javax.swing.JProgressBar();
            statusLabel = new javax.swing.JLabel();
            filePanel.setLayout(new BorderLayout());
            restoreProgressBar.setIndeterminate(true);
            filePanel.add(restoreProgressBar, BorderLayout.CENTER);
            filePanel.add(statusLabel, BorderLayout.SOUTH);
            // With both buttons disabled, Cancel cannot exit during the restore; the refresh
            // thread re-enables it once the error code leaves -1.
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            Runnable restore = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The second argument is "D" here and "C" in main's console path.
                        // Exceptions from Restore.main are only printed, so the dialog learns that
                        // the run has ended only through Restore's error code.
                        String args[] = {fileName,"D"};
                        Restore.main(args);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            restoreThread = new Thread(restore);
            restoreThread.start();
            
            Runnable progress = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Checks isDataRestoring once, when this thread runs, and shows the bar
                        // only if it reports false; it does not loop.
                        if(!isDataRestoring())
                        {
                            restoreProgressBar.show();
                        }
                    } catch (Exception e)
                    {
                        System.out.println("Exception while showing ProgressBar :");
                        e.printStackTrace();
                    }
                }
            };
            Runnable refresh = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // -1 means the restore has not finished yet
                        while (Restore.getInstance().getErrorCode() == -1)
                        {
                            try
                            {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        restoreProgressBar.setIndeterminate(true);
                                    }
                                });
                                // The result appears at most about a tenth of a second after the
                                // error code changes; an interrupt is printed and polling
                                // continues.
                                Thread.sleep(100);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        // Reached for every outcome: Restore's error string replaces the progress
                        // bar, whether the restore succeeded or failed. The dialog is changed and
                        // laid out again on the event thread.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Dropping headerPanel leaves only the result row and the Close
                                // button; validate lays the remaining panels out again before
                                // repaint.
                                remove(headerPanel);
                                filePanel.removeAll();
                                successLabel = new javax.swing.JLabel();
                                successLabel.setText(Restore.getInstance().getErrorString());

                                filePanel.add(successLabel, BorderLayout.CENTER);
                                cancelButton.setText("Close");
                                cancelButton.setEnabled(true);
                                validate();
                                repaint();
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // Reached only when the polling loop or the scheduling call throws;
                        // exceptions inside the event-thread runnable do not reach this catch.
                        JOptionPane.showMessageDialog(null, "Exception while updating the progressBar", "Error", JOptionPane.ERROR_MESSAGE);
                    }

                }
            };
            progressbarThread = new Thread(progress);
            progressbarThread.start();
            refreshThread = new Thread(refresh);
            refreshThread.start();
            repaint();
        }
        else
        {
            System.out.println("fileName is empty");
            JOptionPane.showMessageDialog(null,"You have not chosen the data file to be restored.\nPlease choose the file to be restored.");
        }
    }
    
    /**
     * The chooser opens in SDDataManager's root directory and shows .ezip files, with directories
     * still listed for navigation. Only an approved choice replaces the field text; cancelling
     * keeps any typed path.
     */
    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
            JFileChooser chooser = new JFileChooser();
            javax.swing.filechooser.FileNameExtensionFilter filter = new javax.swing.filechooser.FileNameExtensionFilter(
            "*.ezip", "ezip");
            chooser.setFileFilter(filter);
            chooser.setCurrentDirectory(new File(SDDataManager.getInstance().getRootDir()));
            int returnVal = chooser.showOpenDialog(this);
            if(returnVal == JFileChooser.APPROVE_OPTION)
            {
                System.out.println("You chose to open this file: " + chooser.getSelectedFile());
                backupFileText.setText(chooser.getSelectedFile().toString());
            }
        
    }
    
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt)
    {
        // Refuses only while isDataRestored is true and the error code is still -1; in every other
        // state, including before OK is pressed, closing exits the JVM.
        if(Restore.getInstance().isDataRestored() && Restore.getInstance().getErrorCode() == -1)
        {
            JOptionPane.showMessageDialog(null,"Closing the window will cause the data to be in an inconsistent state.\nHence cannot close the window.","Close",JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            setVisible(false);
            dispose();
            System.exit(0);
        }
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[])throws Exception
    {
        // The usage banner is printed on every start, whichever mode follows.
        System.out.println("*********************************************************************************");
        System.out.println("\t\t\t Restore DB Setup Wizard");
        System.out.println("*********************************************************************************");
        System.out.println("");
        System.out.println("Execute Restore DB Utility from command prompt");
        System.out.println("");
        System.out.println("\tFor Windows users : ");
        System.out.println("\t\tbin>restoreData -c [backup file]");
        System.out.println("");
        System.out.println("\tFor Linux users : ");
        System.out.println("\t\tbin]#sh restoreData.sh -c [backup file]");
        System.out.println("");
        System.out.println("*********************************************************************************");
        
        // Console mode needs exactly two arguments, the first being -c or --console after
        // trimming; for example "-c backup.ezip" becomes Restore.main({"backup.ezip", "C"}). Any
        // other argument list, including none, opens the dialog.
        if (args.length == 2 && ("--console".equals(args[0].trim()) || "-c".equals(args[0].trim()) ))
        {
            SDDataManager.setStandAlone(true);
            System.out.println("FYI [SEVERE]: Please don't kill this utility until the operation is completed");
            String args1[] = {args[1],"C"};
            Restore.main(args1);
            System.exit(0);
        }
        else
        {
            SDDataManager.setStandAlone(true);
            // The dialog is modal on a new hidden frame and is kept in the static jDialog that
            // getObject returns.
            jDialog = new RestoreDialog(new javax.swing.JFrame(), true);
            jDialog.setSize(450,150);
            jDialog.setLocation(200, 200);
            jDialog.show();
        }
        
    }
    
    public String getFileName()
    {
        return fileName;
    }
    
    /**
     * Reads Restore's isDataRestored on every call and caches the value in the static bkUpStat.
     */
    public boolean isDataRestoring()
    {
        bkUpStat = Restore.getInstance().isDataRestored();
        return bkUpStat;
    }
    
    public static Object getObject()
    {
        return jDialog;
    }
    
    public String getStatusBar()
    {
        return progressStr;
    }
    
    /**
     * obj must be a String, or the cast throws ClassCastException. The text is kept for
     * getStatusBar and shown in statusLabel, which exists only after OK has started a restore.
     */
    public void update(Observable obs, Object obj)
    {
        progressStr = (String)obj;
        statusLabel.setText(progressStr);
    }
    
    
    
    /**
     * Last status text received through update; null until the first update.
     */
    private String progressStr;
    private Thread restoreThread;
    private Thread progressbarThread;
    private Thread refreshThread;
    private static RestoreDialog jDialog;
    private static boolean bkUpStat = false;
    
    private javax.swing.JTextField backupFileText;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel headerLabel;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JPanel filePanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JLabel noteLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel successLabel;
    private javax.swing.JProgressBar restoreProgressBar;
    private String fileName;
    
}
