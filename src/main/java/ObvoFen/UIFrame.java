/*
 * Builds the main Swing window for editing Event Calculus axioms, translating them into Jess
 * rules, loading those rules into the engine manager, and stepping the reasoner through time while
 * showing each model's output. Parsing the EC tab sends each formula through the root engine's
 * ParseAndAssertECFormula and appends the Jess text it returns to the Jess tab. Parsing the Jess
 * tab instead writes that text to a temporary file and batches it into the root engine. Run hands
 * the output area, the displayed model name and the node map to the manager, which fills them in,
 * and picking a model in the tree swaps the output text from engManager.poolOfOutputs. Widgets are
 * created lazily by their getters during initialize, and every do* method relies on that having
 * finished, since they use fields such as ECParsejButton, OutputjTree and
 * DestructiveUpdateJCheckBox directly. The public methods at the end repeat the button actions so
 * the reasoner can be driven without clicking.
 */
package ObvoFen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import jess.JessException;

public class UIFrame extends javax.swing.JFrame {

	/**
	 * Chooses the base folder for file choosers and for batch: includes: "./EC files" when true,
	 * "../EC files" when false.
	 */
	private boolean RUN_IN_ECLIPSE = true;
	private javax.swing.JPanel jContentPane = null;
	private javax.swing.JPanel OutputButtonjPanel = null;
	private javax.swing.JButton OutputRunjButton = null;
	private javax.swing.JButton OutputAddFactjButton = null;
	private javax.swing.JScrollPane OutputjScrollPane = null;
	/**
	 * Public because the manager writes model output into this area during
	 * ProgressReasonerXTimepoints, which receives it as an argument.
	 */
	public javax.swing.JTextArea OutputjTextArea = null;
	private javax.swing.JFileChooser jFileChooser = null;
	/**
	 * Dirty flag for the window title. A key typed in any of the three text areas sets it, and
	 * loading, saving or parsing a Jess file clears it. It only controls the " *" suffix on the
	 * title.
	 */
	private boolean hasChanged = false;
	private static final String title="Cerbere - The Rule-based Event Calculus Reasoner";
	private javax.swing.JTabbedPane ReasonerjTabbedPane = null;
	private javax.swing.JPanel OutputjPanel = null;
	private javax.swing.JPanel OutputTitlejPanel = null;
	private javax.swing.JLabel OutputTitlejLabel = null;
	private javax.swing.JPanel DomainjPanel = null;
	private javax.swing.JPanel ECButtonjPanel = null;
	private javax.swing.JButton ECSaveFilejButton = null;
	private javax.swing.JScrollPane ECjScrollPane = null;
	private javax.swing.JTextArea ECjTextArea = null;
	private javax.swing.JPanel DomainTitlejPanel = null;
	private javax.swing.JLabel DomainTitlejLabel = null;
	private javax.swing.JPanel JessjPanel = null;
	private javax.swing.JPanel JessButtonsjPanel = null;
	private javax.swing.JButton JessLoadFilejButton = null;
	private javax.swing.JButton JessSaveFilejButton = null;
	private javax.swing.JScrollPane JessjScrollPane = null;
	public javax.swing.JTextArea JessjTextArea = null;
	private javax.swing.JPanel JessTitlejPanel = null;
	private javax.swing.JLabel JessTitlejLabel = null;
	private javax.swing.JButton ECLoadfilejButton = null;
	private javax.swing.JButton ECParsejButton = null;
	private javax.swing.JButton ECResetjButton = null;
	private javax.swing.JTextField OutputTimepointsjTextField = null;
	private javax.swing.JLabel timepointsjLabel = null;
	private javax.swing.JButton JessParseFilejButton = null;
	private javax.swing.JMenuBar jJMenuBar = null;
	private javax.swing.JMenuItem ExitjMenuItem = null;
	private javax.swing.JMenu FilejMenu = null;
	private javax.swing.JMenu HelpjMenu = null;
	private javax.swing.JMenuItem AboutjMenuItem = null;
	private javax.swing.JMenuItem OpenECFilejMenuItem = null;
	private javax.swing.JMenuItem OpenJessjMenuItem = null;
	private javax.swing.JMenuItem TipsjMenuItem = null;
	private javax.swing.JButton OutputFlushjButton = null;
	public EngineManager engManager;
	private javax.swing.JMenuItem InterfacejMenuItem = null;
	private javax.swing.JSplitPane OutputjSplitPane;
	private javax.swing.JTree OutputjTree;	
	/**
	 * Name of the tree node whose output fills the output area; it is also the key looked up in
	 * engManager.poolOfOutputs. It starts as "Model 1" once the tree is built and is set back to
	 * "Model 1" by doReset.
	 */
	public String currentModelDisplayed;
	/**
	 * Maps a model name to its tree node. It is handed to the manager on every run so new model
	 * nodes can be hung under existing ones. doReset reads the "Model 1" entry, so that entry must
	 * always be present.
	 */
	private Hashtable treeNodes;
	/**
	 * Holds a timestamp taken before and after a top-level EC parse so the parse time in
	 * milliseconds can be reported.
	 */
	static Calendar currentTime;
	private javax.swing.JMenuItem SaveECFilejMenuItem;
	private javax.swing.JMenu SaveFilejMenu;
	private javax.swing.JMenuItem SaveJessFilejMenuItem;
	private javax.swing.JCheckBox ShowChangesCheckBox;
	private javax.swing.JLabel ShowChangesLabel;
	private javax.swing.JMenuItem ShowFactsMenuItem;
	private javax.swing.JSeparator separator;
	private javax.swing.JMenuItem ShowUIMenuItem;
	private javax.swing.JMenu mnOptions;
	private javax.swing.JCheckBoxMenuItem DestructiveUpdateJCheckBox;



	/**
	 * Creates the node map before initialize runs, because building the output tree during
	 * initialize puts "Model 1" into treeNodes and would fail on a null map.
	 */
	public UIFrame(EngineManager jessMngr, ReasonerEngine eng) {
		super();
		this.engManager = jessMngr;
		this.currentModelDisplayed = new String();
		treeNodes = new Hashtable();
		initialize();
	}

	/**
	 * Adding the three tabs is what triggers the lazy construction of every panel, text area and
	 * button beneath them.
	 */
	private JTabbedPane getReasonerjTabbedPane() {
		if (ReasonerjTabbedPane == null) {
			ReasonerjTabbedPane = new JTabbedPane();
			ReasonerjTabbedPane.addTab("EC Axioms", null, getDomainjPanel(), null);
			ReasonerjTabbedPane.addTab("Jess Rules", null, getJessjPanel(), null);
			ReasonerjTabbedPane.addTab("Output", null, getOutputjPanel(), null);
		}
		return ReasonerjTabbedPane;
	}

	/**
	 * Places the output buttons at the bottom, the title label at the top and the tree/text split
	 * pane in the centre.
	 */
	private JPanel getOutputjPanel() {
		if (OutputjPanel == null) {
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.weightx = 1.0;
			OutputjPanel = new JPanel();
			OutputjPanel.setLayout(new BorderLayout());
			OutputjPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			OutputjPanel.add(getOutputButtonjPanel(), BorderLayout.SOUTH);
			OutputjPanel.add(getOutputTitlejPanel(), BorderLayout.NORTH);
			OutputjPanel.add(getOutputjSplitPane(), BorderLayout.CENTER);
		}
		return OutputjPanel;
	}

	private JPanel getOutputTitlejPanel() {
		if (OutputTitlejPanel == null) {
			OutputTitlejLabel = new JLabel();
			OutputTitlejLabel.setHorizontalAlignment(SwingConstants.CENTER);
			OutputTitlejLabel.setText("Output models");
			OutputTitlejLabel.setPreferredSize(new Dimension(235, 26));
			OutputTitlejPanel = new JPanel();
			OutputTitlejPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc_OutputTitlejLabel = new GridBagConstraints();
			gbc_OutputTitlejLabel.gridx = 0;
			OutputTitlejPanel.add(OutputTitlejLabel, gbc_OutputTitlejLabel);
		}
		return OutputTitlejPanel;
	}

	private JPanel getDomainjPanel() {
		if (DomainjPanel == null) {
			DomainjPanel = new JPanel();
			DomainjPanel.setLayout(new BorderLayout());
			DomainjPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			DomainjPanel.add(getECButtonjPanel(), BorderLayout.SOUTH);
			DomainjPanel.add(getECjScrollPane(), BorderLayout.CENTER);
			DomainjPanel.add(getDomainTitlejPanel(), BorderLayout.NORTH);
		}
		return DomainjPanel;
	}

	/**
	 * The EC buttons appear in this order: Parse, Reset, Load, Save.
	 */
	private JPanel getECButtonjPanel() {
		if (ECButtonjPanel == null) {
			ECButtonjPanel = new JPanel();
			ECButtonjPanel.add(getECParsejButton(), null);
			ECButtonjPanel.add(getECResetjButton(), null);
			ECButtonjPanel.add(getECLoadfilejButton(), null);
			ECButtonjPanel.add(getECSaveFilejButton(), null);
		}
		return ECButtonjPanel;
	}

	private JButton getECSaveFilejButton() {
		if (ECSaveFilejButton == null) {
			ECSaveFilejButton = new JButton();
			ECSaveFilejButton.setText("Save File");
			ECSaveFilejButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// The string names which text area to write; saveFile matches it
					// case-insensitively against "ECjTextArea" and "JessjTextArea".
					saveFile("ECjTextArea");
				}
			});
		}
		return ECSaveFilejButton;
	}

	private JScrollPane getECjScrollPane() {
		if (ECjScrollPane == null) {
			ECjScrollPane = new JScrollPane();
			ECjScrollPane.setViewportView(getECjTextArea());
		}
		return ECjScrollPane;
	}

	/**
	 * The default text shows the accepted syntax: sort, fluent and event declarations, ";"
	 * comments, "?" variables, a {..} condition, and every sentence ending in ".".
	 */
	private JTextArea getECjTextArea() {
		if (ECjTextArea == null) {
			ECjTextArea = new JTextArea();
			ECjTextArea.setFont(new Font("Segoe UI", Font.PLAIN, 14));
			ECjTextArea.setText(
					"; %%% A sample EC axiomatization \n" +
							"sort: object(O1,O2).\n" +
							"fluent: F1(object,object).\n" +
							"event: E1(object).\n\n" +
							"; %%%% Domain Axiomatization\n" +
							"HoldsAt(F1(?o1, ?o2),?t) ^\n" +
							"{?o1 <> ?o2} =>\n" +
							"Initiates(E1(?o2), F1(?o2, ?o1), ?t).\n\n" +
							"; %%%% Observations and Narrative\n" +
							"HoldsAt(F1(O2,O1), 0).\n" +
							"Happens(E1(O1),1).");	 
			// Any keystroke re-enables Parse Domain so edited axioms can be parsed again. The
			// title gets its " *" only on the first change after the flag was cleared.
			ECjTextArea.addKeyListener(new java.awt.event.KeyAdapter() { 
				public void keyTyped(java.awt.event.KeyEvent e) {    
					ECParsejButton.setEnabled(true);
					if (hasChanged == false){
						setTitle(title + " *");
						hasChanged = true;
					}
				}
			});
		}
		return ECjTextArea;
	}

	private JPanel getDomainTitlejPanel() {
		if (DomainTitlejPanel == null) {
			DomainTitlejLabel = new JLabel();
			DomainTitlejLabel.setText("Event Calculus Domain Axiomatization");
			DomainTitlejLabel.setPreferredSize(new Dimension(216, 26));
			DomainTitlejPanel = new JPanel();
			DomainTitlejPanel.setLayout(new GridBagLayout());
			DomainTitlejPanel.add(DomainTitlejLabel, new GridBagConstraints());
		}
		return DomainTitlejPanel;
	}

	private JPanel getJessjPanel() {
		if (JessjPanel == null) {
			JessjPanel = new JPanel();
			JessjPanel.setLayout(new BorderLayout());
			JessjPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JessjPanel.add(getJessButtonsjPanel(), BorderLayout.SOUTH);
			JessjPanel.add(getJessjScrollPane(), BorderLayout.CENTER);
			JessjPanel.add(getJessTitlejPanel(), BorderLayout.NORTH);
		}
		return JessjPanel;
	}

	private JPanel getJessButtonsjPanel() {
		if (JessButtonsjPanel == null) {
			JessButtonsjPanel = new JPanel();
			JessButtonsjPanel.add(getJessParseFilejButton(), null);
			JessButtonsjPanel.add(getJessLoadFilejButton(), null);
			JessButtonsjPanel.add(getJessSaveFilejButton(), null);
		}
		return JessButtonsjPanel;
	}

	private JButton getJessLoadFilejButton() {
		if (JessLoadFilejButton == null) {
			JessLoadFilejButton = new JButton();
			JessLoadFilejButton.setText("Load Jess clp File");
			JessLoadFilejButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					// "FileChooser DialogBox" is a sentinel that tells loadFile to ask the user
					// for a file rather than treat the string as a path.
					loadFile("JessjTextArea", "FileChooser DialogBox");
				}
			});
		}
		return JessLoadFilejButton;
	}

	private JButton getJessSaveFilejButton() {
		if (JessSaveFilejButton == null) {
			JessSaveFilejButton = new JButton();
			JessSaveFilejButton.setText("Save File");
			JessSaveFilejButton.addActionListener(new java.awt.event.ActionListener() {  
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					saveFile("JessjTextArea");
				}
			});
		}
		return JessSaveFilejButton;
	}

	private JScrollPane getJessjScrollPane() {
		if (JessjScrollPane == null) {
			JessjScrollPane = new JScrollPane();
			JessjScrollPane.setViewportView(getJessjTextArea());
		}
		return JessjScrollPane;
	}

	/**
	 * Holds the generated or loaded Jess program. doParseECDomain appends to it, and
	 * doParseJessFile writes it to disk before batching.
	 */
	private JTextArea getJessjTextArea() {
		if (JessjTextArea == null) {
			JessjTextArea = new JTextArea();
			JessjTextArea.setBackground(Color.black);
			JessjTextArea.setFont(new Font("Segoe UI", Font.PLAIN, 14));
			JessjTextArea.setForeground(Color.green);  
			JessjTextArea.addKeyListener(new java.awt.event.KeyAdapter() { 
				// Typing here re-enables the Jess parse button and marks the window dirty, the
				// same way the EC area does.
				public void keyTyped(java.awt.event.KeyEvent e) {    
					JessParseFilejButton.setEnabled(true);
					if (hasChanged == false){
						setTitle(title + " *");
						hasChanged = true;
					}
				}
			});
		}
		return JessjTextArea;
	}

	private JPanel getJessTitlejPanel() {
		if (JessTitlejPanel == null) {
			JessTitlejLabel = new JLabel();
			JessTitlejLabel.setText("Axiomatization parsed into Jess rules");
			JessTitlejLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			JessTitlejLabel.setHorizontalAlignment(SwingConstants.CENTER);
			JessTitlejLabel.setPreferredSize(new Dimension(260, 26));
			JessTitlejPanel = new JPanel();
			JessTitlejPanel.setLayout(new GridBagLayout());
			JessTitlejPanel.add(JessTitlejLabel, new GridBagConstraints());
		}
		return JessTitlejPanel;
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			jContentPane.add(getReasonerjTabbedPane(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * Setting the content pane and menu bar builds the whole widget tree. Closing is set to do
	 * nothing and then routed through doExit, so the window's close box and File > Exit behave the
	 * same way.
	 */
	private void initialize() {
		this.setContentPane(getJContentPane());
		this.setJMenuBar(getJJMenuBar());
		this.setSize(635, 524);
		this.setTitle("Cerbere - The Rule-based Event Calculus Reasoner");
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter() {   
			public void windowClosing(java.awt.event.WindowEvent e) {    
				doExit(); 			 
			}
		});

	}

	/**
	 * Lays out the Run button, the timepoint count field and its label, the add-fact and flush
	 * buttons, and the show-changes toggle.
	 */
	private JPanel getOutputButtonjPanel() {
		if (OutputButtonjPanel == null) {
			timepointsjLabel = new JLabel();
			timepointsjLabel.setText("timepoints.         ");
			OutputButtonjPanel = new JPanel();
			OutputButtonjPanel.add(getOutputRunjButton(), null);
			OutputButtonjPanel.add(getOutputTimepointsjTextField(), null);
			OutputButtonjPanel.add(timepointsjLabel, null);
			OutputButtonjPanel.add(getOutputAddFactjButton(), null);
			OutputButtonjPanel.add(getOutputFlushjButton(), null);
			OutputButtonjPanel.add(getShowChangesLabel());
			OutputButtonjPanel.add(getShowChangesCheckBox());
		}
		return OutputButtonjPanel;
	}

	private JButton getOutputRunjButton() {
		if (OutputRunjButton == null) {
			OutputRunjButton = new JButton();
			OutputRunjButton.setText("Run");
			// Run starts disabled; parsing EC axioms or a Jess file enables it, and doReset(true)
			// disables it again.
			OutputRunjButton.setEnabled(false);
			OutputRunjButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try {
						// The field must hold an int, such as the default "1". Integer.parseInt
						// throws NumberFormatException on anything else, and that exception is not
						// caught by this handler.
						doRun(Integer.parseInt(OutputTimepointsjTextField.getText()));
					} catch (JessException je) {
						// JessException handlers throughout print the failing Jess line number,
						// the program text and the message to standard output, and leave the UI as
						// it is.
						System.out.print("An error occurred at line " + je.getLineNumber());
						System.out.println(": " + je.getProgramText());
						System.out.println("Message: " + je.getMessage());
					}
				}
			});
		}
		return OutputRunjButton;
	}

	private JButton getOutputAddFactjButton() {
		if (OutputAddFactjButton == null) {
			OutputAddFactjButton = new JButton();
			OutputAddFactjButton.setText("Add event or observation");
			OutputAddFactjButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try {
						// Passing null makes doAddEvent prompt the user for the formula.
						doAddEvent(null);
					} catch (JessException je) {
						System.out.print("An error occurred at line " + je.getLineNumber());
						System.out.println(": " + je.getProgramText());
						System.out.println("Message: " + je.getMessage());
					}
				}
			});
		}
		return OutputAddFactjButton;
	}

	private JScrollPane getOutputjScrollPane() {
		if (OutputjScrollPane == null) {
			OutputjScrollPane = new JScrollPane();
			OutputjScrollPane.setViewportView(getOutputjTextArea());
		}
		return OutputjScrollPane;
	}

	private JTextArea getOutputjTextArea() {
		if (OutputjTextArea == null) {
			OutputjTextArea = new JTextArea();
			OutputjTextArea.setBackground(Color.black);
			// The output area is read-only; only the tree selection, runs and event assertions
			// change its text.
			OutputjTextArea.setEditable(false);
			OutputjTextArea.setForeground(Color.green);
			OutputjTextArea.setText("Event Calculus Models\n"); 
			OutputjTextArea.setFont(new Font("SansSerif", Font.PLAIN, 14));
			OutputjTextArea.addKeyListener(new java.awt.event.KeyAdapter() { 
				public void keyTyped(java.awt.event.KeyEvent e) {    
					if (hasChanged == false){
						setTitle(title + " *");
						hasChanged = true;
					}
				}
			});
		}
		return OutputjTextArea;
	}

	/**
	 * Lazily creates a single-selection chooser; loadFile and saveFile build their own choosers
	 * instead.
	 */
	private JFileChooser getJFileChooser() {
		if (jFileChooser == null) {
			jFileChooser = new JFileChooser();
			jFileChooser.setMultiSelectionEnabled(false);
		}
		return jFileChooser;
	}

	/**
	 * TextArea selects the target, "ECjTextArea" or "JessjTextArea" (matched case-insensitively).
	 * filename is either the chooser sentinel or a path read directly. If the user cancels the
	 * chooser, nothing is read and the title and dirty flag stay unchanged.
	 */
	private void loadFile(String TextArea, String filename){
		// For the sentinel case this File is a placeholder that is replaced by the chosen file
		// once the dialog is approved.
		File f = new File(filename);
		boolean newFile = false;		
		if(filename.equalsIgnoreCase("FileChooser DialogBox")){
			JFileChooser chooser = new JFileChooser();
			if(RUN_IN_ECLIPSE)
				chooser.setCurrentDirectory(new File("./EC files"));
			else
				chooser.setCurrentDirectory(new File("../EC files"));
			int state = chooser.showOpenDialog(this);
			if (state == JFileChooser.APPROVE_OPTION) {
				f = chooser.getSelectedFile();
				newFile = true;
			}
		}
		// True when the chooser was approved or when a real path was given. With an unknown
		// TextArea name the file is opened and closed, and the title and flag are still reset.
		if(newFile || !(filename.equalsIgnoreCase("FileChooser DialogBox"))) {
			try { 
				BufferedReader br = new BufferedReader(new FileReader(f));
				if(TextArea.equalsIgnoreCase("ECjTextArea")){
					// JTextArea.read replaces the whole document with the file contents.
					getECjTextArea().read(br, null);  
					// Enables parsing because fresh text has not yet been turned into rules.
					ECParsejButton.setEnabled(true);			
				}
				else if(TextArea.equalsIgnoreCase("JessjTextArea")){
					getJessjTextArea().read(br, null); 
					JessParseFilejButton.setEnabled(true);
				}
				br.close();
				setTitle(title);
				hasChanged = false;
			} catch (FileNotFoundException e1) { 
				e1.printStackTrace(); 
			} catch (IOException e1) { 
				e1.printStackTrace(); 
			} 
		}

	}

	/**
	 * Always asks for a destination through a save dialog. Nothing is written on cancel, and
	 * FileWriter truncates an existing file before the chosen area is written.
	 */
	private void saveFile(String TextArea){
		JFileChooser chooser = new JFileChooser();
		if(RUN_IN_ECLIPSE)
			chooser.setCurrentDirectory(new File("./EC files"));
		else
			chooser.setCurrentDirectory(new File("../EC files"));
		int state = chooser.showSaveDialog(this);
		if (state == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			try { 
				BufferedWriter bw = new BufferedWriter(new FileWriter(f)); 
				if(TextArea.equalsIgnoreCase("ECjTextArea"))
					getECjTextArea().write(bw);
				else if(TextArea.equalsIgnoreCase("JessjTextArea"))
					getJessjTextArea().write(bw);
				bw.close();
				setTitle(title);
				hasChanged = false;
				System.out.println("-------> File saved.");
			} catch (FileNotFoundException e1) { 
				e1.printStackTrace(); 
			} catch (IOException e1) { 
				e1.printStackTrace(); 
			}    	
		}		
	}

	/**
	 * Writes the Jess area to ./temp.clp, resets the engines while keeping the text areas,
	 * optionally loads the DECKT axioms, and batches the file into the root engine.
	 */
	private void doParseJessFile()throws JessException{
		File f = new File("./temp.clp");
		try { 
			BufferedWriter bw = new BufferedWriter(new FileWriter(f)); 
			getJessjTextArea().write(bw); 
			bw.close();
			// The reset must come before the batch calls so the rules land in a freshly reset
			// engine; passing false keeps the Jess text and the output area intact.
			doReset(false);
			// Any generated DECKT rule name ("::DECKT_" or "::DECKT<serial>_") in the Jess text
			// switches the root engine to DECKT mode, and the DECKT axioms are batched before the
			// user's rules.
			if(getJessjTextArea().getText().indexOf("::DECKT") != -1){				
					engManager.getRootEngine().engine.batch("./ObvoFen/DECKTAxioms.clp");
					engManager.getRootEngine().useDECKT = true;
			}
			else
				engManager.getRootEngine().useDECKT = false;
			// The user's rules are batched after the DECKT axioms. The path is relative to the
			// working directory, as are the temp file and the axiom file.
			engManager.getRootEngine().engine.batch("./temp.clp");
			// The output is cleared and Run enabled so the newly loaded program can be stepped.
			OutputjTextArea.setText("");
			OutputRunjButton.setEnabled(true);
			hasChanged = false;
			System.out.println("-------> Parsing Completed.");
		} catch (FileNotFoundException e1) { 
			e1.printStackTrace(); 
		} catch (IOException e1) { 
			e1.printStackTrace(); 
		} 
	}

	/**
	 * Ends the process straight away with status 0; the dirty flag is not consulted.
	 */
	private void doExit(){
		System.exit(0);		
	}

	private JButton getECLoadfilejButton() {
		if (ECLoadfilejButton == null) {
			ECLoadfilejButton = new JButton();
			ECLoadfilejButton.setText("Load EC File");
			ECLoadfilejButton.addActionListener(new java.awt.event.ActionListener() {  
				public void actionPerformed(java.awt.event.ActionEvent e) {   
					loadFile("ECjTextArea", "FileChooser DialogBox");
				}
			});
		}
		return ECLoadfilejButton;
	}

	private JButton getECParsejButton() {
		if (ECParsejButton == null) {
			ECParsejButton = new JButton();
			ECParsejButton.setText("Parse Domain");
			ECParsejButton.setEnabled(false);
			ECParsejButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					try {
						// null means read the axioms from the EC tab, and true means ask the user
						// whether to use DECKT.
						doParseECDomain(null,true);
					} catch (JessException je) {
						System.out.print("An error occurred at line " + je.getLineNumber());
						System.out.println(": " + je.getProgramText());
						System.out.println("Message: " + je.getMessage());
					}
				}
			});
		}
		return ECParsejButton;
	}

	private JButton getECResetjButton() {
		if (ECResetjButton == null) {
			ECResetjButton = new JButton();
			ECResetjButton.setText("Reset");
			ECResetjButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					try {
						// true also clears the Jess and output areas and disables Run, unlike the
						// reset done inside doParseJessFile.
						doReset(true);
					} catch (JessException je) {
						System.out.print("An error occurred at line " + je.getLineNumber());
						System.out.println(": " + je.getProgramText());
						System.out.println("Message: " + je.getMessage());
					}
				}
			});
		}
		return ECResetjButton;
	}

	private JTextField getOutputTimepointsjTextField() {
		if (OutputTimepointsjTextField == null) {
			OutputTimepointsjTextField = new JTextField();
			// One timepoint is the default step for Run.
			OutputTimepointsjTextField.setText("1");
			OutputTimepointsjTextField.setHorizontalAlignment(JTextField.RIGHT);
			OutputTimepointsjTextField.setPreferredSize(new Dimension(25, 20));

		}
		return OutputTimepointsjTextField;
	}

	private JButton getJessParseFilejButton() {
		if (JessParseFilejButton == null) {
			JessParseFilejButton = new JButton();
			JessParseFilejButton.setText("Parse current Jess file");
			JessParseFilejButton.setEnabled(false);
			JessParseFilejButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					try {
						doParseJessFile();
					} catch (JessException je) {
						System.out.print("An error occurred at line " + je.getLineNumber());
						System.out.println(": " + je.getProgramText());
						System.out.println("Message: " + je.getMessage());
					}
				}
			});
		}
		return JessParseFilejButton;
	}

	/**
	 * On the first run (root end timepoint 0) the root engine initializes the domain and both
	 * parse buttons are disabled, so the domain can't be re-parsed until Reset enables EC parsing
	 * again.
	 */
	private void doRun(int duration)throws JessException{

		if(engManager.getRootEngine().ECTime.getEndtimepoint() == 0){
			engManager.getRootEngine().InitializeDomain();
			ECParsejButton.setEnabled(false);
			JessParseFilejButton.setEnabled(false);
		}

		// The manager advances every model, writes the selected model's text into the output area,
		// and may add nodes through treeNodes.
		engManager.ProgressReasonerXTimepoints(duration,OutputjTextArea,currentModelDisplayed,treeNodes);

		// After progressing, the title reports how many engines are in the pool, one per active
		// model.
		OutputTitlejLabel.setText("Output for a total of " + engManager.poolOfEngines.size() + " active models") ;
		((DefaultTreeModel)OutputjTree.getModel()).reload();
		// getRowCount is re-read on each pass, so rows revealed by expanding a parent are expanded
		// too. The result is a fully opened tree.
		for(int row=0;row<OutputjTree.getRowCount();row++)
			OutputjTree.expandRow(row);
	}

	/**
	 * Resets every engine through the manager, re-enables EC parsing and the destructive-update
	 * option, disables Jess parsing, and trims the tree back to the bare "Model 1" node.
	 */
	private void doReset(boolean newECFile)throws JessException{
		engManager.ResetReasoner();

		if(newECFile){
			OutputjTextArea.setText("");
			JessjTextArea.setText("");
			OutputRunjButton.setEnabled(false);
		}
		ECParsejButton.setEnabled(true);
		DestructiveUpdateJCheckBox.setEnabled(true);
		JessParseFilejButton.setEnabled(false);
		OutputTitlejLabel.setText("Output models");
		// Relies on the "Model 1" entry that getOutputjTree registered, which each reset puts
		// back.
		DefaultMutableTreeNode rootModel = (DefaultMutableTreeNode)treeNodes.get("Model 1");
		rootModel.removeAllChildren();
		// A new map drops the names of models added during earlier runs, so a later run starts
		// again from "Model 1" alone.
		treeNodes = new Hashtable();
		treeNodes.put("Model 1", rootModel);
		currentModelDisplayed = new String("Model 1");

		((DefaultTreeModel)OutputjTree.getModel()).reload();
	}


	/**
	 * batchFile null means a top-level parse of the EC tab, which handles the DECKT dialog, timing
	 * and destructive-update checks. A non-null value is the text of a batch: file parsed
	 * recursively, and it skips all of those steps.
	 */
	private void doParseECDomain(String batchFile, boolean askAboutDeckt) throws JessException{	
		long T1 = 0;
		int state = 0;
		if(batchFile == null){
			if(askAboutDeckt){
				// Answering Yes loads the DECKT axioms and turns destructive update off in both
				// the engine and the menu. No continues without DECKT. Cancel returns before
				// anything is parsed or enabled.
				engManager.getRootEngine().useDECKT = false;
				state = JOptionPane.showConfirmDialog(this, "Do you wish to perform non-epistemic reasoning\n" +
						"using DECKT axiomatization?");
				if (state == JOptionPane.YES_OPTION) {
					engManager.getRootEngine().useDECKT = true;
					engManager.getRootEngine().engine.batch("./ObvoFen/DECKTAxioms.clp");
					engManager.getRootEngine().destrUpdate = false;
					DestructiveUpdateJCheckBox.setSelected(false);
				}
				else if (state == JOptionPane.CANCEL_OPTION){
					return;
				}
			}

			// Run is enabled before translation starts, so it stays on even if a formula later
			// fails.
			OutputRunjButton.setEnabled(true);

			currentTime = Calendar.getInstance();
			T1 = currentTime.getTimeInMillis();
		}

		String axiomsWithoutComments = new String();
		if(batchFile == null)
			axiomsWithoutComments = new String(ECjTextArea.getText());
		else
			axiomsWithoutComments = batchFile;
		String line = new String();
		
		//1.Remove the comments and the spaces (except in batch lines)
		String newAxioms = new String();
		// Step 1 strips comments and spaces and joins the lines without any separator, so "." is
		// the only formula terminator. For example, "HoldsAt(F1(O2,O1), 0). ;
		// obs\nHappens(E1(O1),1)." becomes "HoldsAt(F1(O2,O1),0).Happens(E1(O1),1).".
		while ((axiomsWithoutComments.length() > 0)) {
			if (axiomsWithoutComments.indexOf("\n") != -1){
				line = axiomsWithoutComments.substring(0,axiomsWithoutComments.indexOf("\n"));
				// Lines starting with "batch:" keep their spaces so file names such as ones under
				// "EC files" survive.
				if (!line.startsWith("batch:"))
					line = line.replace(" ","");
				// Everything from the first ";" to the end of the line is dropped, including on
				// batch: lines.
				if (line.indexOf(";") != -1)
					newAxioms = newAxioms.concat(line.substring(0,line.indexOf(";")));
				else
					newAxioms = newAxioms.concat(line);
				axiomsWithoutComments = axiomsWithoutComments.substring(axiomsWithoutComments.indexOf("\n")+1);
				
			}
			else{
				// The last line has no trailing newline; it is handled the same way, and emptying
				// the remainder ends the loop.
				line = axiomsWithoutComments;
				if (!line.startsWith("batch:"))
					line = line.replace(" ","");
				if (line.indexOf(";") != -1)
					newAxioms = newAxioms.concat(line.substring(0,line.indexOf(";")));
				else
					newAxioms = newAxioms.concat(line);	
				axiomsWithoutComments = new String();
			}
		}
		
		//2.Translate each formula to Jess, parsing batch files recursively
		String axioms = new String(newAxioms);
		String formula = new String();
		// Step 2 stops once fewer than three characters remain or no "." is left, so trailing text
		// without a period is ignored.
		while ((axioms.length() > 2) && (axioms.indexOf(".") != -1)) {
			// The syntax is "batch:<name>.". The name between the first "<" and the first ">" is
			// resolved under the EC files folder, and its lines are read back with "\n" restored
			// so the recursive step 1 can split them.
			if(axioms.startsWith("batch:")){
				if(RUN_IN_ECLIPSE)
					formula = new String("./EC files/" + axioms.substring(axioms.indexOf("<")+1, axioms.indexOf(">")));
				else
					formula = new String("../EC files/" + axioms.substring(axioms.indexOf("<")+1, axioms.indexOf(">")));
				try { 
					BufferedReader br = new BufferedReader(new FileReader(formula));
					String fileCurrentLine = new String();
					String batchFileAxioms = new String();
					while( (fileCurrentLine = br.readLine()) != null)
						batchFileAxioms = batchFileAxioms.concat(fileCurrentLine + "\n");
					br.close();
					// The recursive call passes false so included files never repeat the DECKT
					// question or the timing and checkbox logic.
					doParseECDomain(batchFileAxioms,false);
				}
				catch (FileNotFoundException e1) { 
					// A missing include is reported and skipped; parsing continues with the
					// formulas after it.
					System.out.println("-------> Error! File \"" + formula + "\" not found!");
					e1.printStackTrace(); 
				} catch (IOException e1) { 
					e1.printStackTrace(); 
				} 
				// Skips past ">." to the next formula, whether or not the include could be read.
				axioms = axioms.substring(axioms.indexOf(">.")+2);
			}
			else{
				// Each formula runs to the first ".", so a formula can't contain a period of its
				// own.
				formula = new String(axioms.substring(0,axioms.indexOf(".")));
				// The root engine asserts the formula and returns the Jess text it produced. That
				// text accumulates in the Jess tab, which is not cleared here.
				JessjTextArea.append(engManager.getRootEngine().ParseAndAssertECFormula(formula));
				axioms = axioms.substring(axioms.indexOf(".")+1);	
			}
		}
		if(batchFile == null){
			currentTime = Calendar.getInstance();
			long T2 = currentTime.getTimeInMillis();
			// Parse time is stored under "Models produced", the label of the tree root, so
			// selecting the root shows it. It is also shown at once if the root is already
			// selected.
			engManager.poolOfOutputs.put("Models produced",new String("Parsing time is " + (T2-T1) + " msec.\n"));
			if(currentModelDisplayed.equalsIgnoreCase("Models produced"))
				OutputjTextArea.setText("Parsing time is " + (T2-T1) + " msec.\n");

			// If the user had destructive update checked but parsing left the root engine's
			// destrUpdate false, the option is unchecked and locked, and a warning explains that
			// past facts will be kept.
			if((DestructiveUpdateJCheckBox.isSelected()) && (!engManager.getRootEngine().destrUpdate)){
				DestructiveUpdateJCheckBox.setSelected(false);
				DestructiveUpdateJCheckBox.setEnabled(false);
				JOptionPane.showMessageDialog(null, "The current domain axiomatization cannot support destructive update\n" +
						"of the KB (see warnings).\nSystem switched to non-destructive handling of facts\n" +
						"and all past data will be stored.\n", "Destructive KB Update",JOptionPane.WARNING_MESSAGE); 
			}        		
			// A destructive-update warning raised during parsing locks the option even when it was
			// not checked.
			if(engManager.getRootEngine().destrUpdateWarning)
				DestructiveUpdateJCheckBox.setEnabled(false);
			System.out.println("-------> Parsing Completed.");
		}
	}

	/**
	 * Takes a formula string, or prompts for one when it is null. It asserts events and
	 * observations into the engines and returns the Jess rules generated, or an empty string when
	 * the prompt is cancelled or nothing is asserted.
	 */
	private String doAddEvent(String newFormula)throws JessException{

		if(newFormula == null)
			newFormula = JOptionPane.showInputDialog(this, "New event or observation, eg. Happens(E1(O1,O2),4).\n" +
					"Remark for events and epistemic observations  predicates:\n" +
					"A timepoint equal to -1 denotes the current timepoint, equal to -2\n" +
					"the next to the current etc\n" +
					"(non-epistemic HoldsAt() predicates must refer to the current timepoint)", "Happens( , -1).");

		if (newFormula != null){
			// The timepoint is the text between the last "," and the last ")". For example,
			// "Happens(E1(O1,O2),-1)." gives -1. Text that is not an int there throws
			// NumberFormatException.
			newFormula = newFormula.replace(" ","");
			int time = Integer.parseInt(newFormula.substring(newFormula.lastIndexOf(",")+1, newFormula.lastIndexOf(")")));
			// A HoldsAt at -1 or at the current timepoint is treated as sensor input and logged to
			// every model's output with the actual root timepoint.
			if((newFormula.indexOf("HoldsAt") != -1) && ((time == -1) || (time == engManager.ECTime.getTimepoint()))){ //sensors information
				// For example, "HoldsAt(F1(O2,O1),-1)" at root timepoint 3 is logged as
				// "HoldsAt(F1(O2,O1),3)".
				String outputFormula = new String(newFormula.substring(0,newFormula.lastIndexOf(",")+1) + engManager.getRootEngine().ECTime.getTimepoint() + ")\n");
				for(int i=0; i < engManager.poolOfEngines.size(); i++){
					String engName = ((ReasonerEngine)engManager.poolOfEngines.get(i)).getName();
					engManager.poolOfOutputs.put(engName,new String(((String)engManager.poolOfOutputs.get(engName)).concat("> Sensor input: " + outputFormula)));
					if(currentModelDisplayed.equalsIgnoreCase(engName))
						OutputjTextArea.append("> Sensor input: " + outputFormula);
				} //for each engine				
				if(!engManager.getRootEngine().useDECKT){				
					// Without DECKT the manager handles the observation through
					// ExecuteCheckDueToSensing, and the display is refreshed from the pool. Such a
					// formula then skips the assert branch below and the method returns an empty
					// string.
					engManager.ExecuteCheckDueToSensing(newFormula);

					OutputjTextArea.setText(engManager.poolOfOutputs.get(currentModelDisplayed).toString());
					OutputTitlejLabel.setText("Output for a total of " + engManager.poolOfEngines.size() + " active models");
				}
				else{
					// Under DECKT a plain observation is wrapped in KP. "HoldsAt(F1(O2,O1),-1)"
					// becomes "HoldsAt(KP(F1(O2,O1)),-1)", and "~HoldsAt(F1(O2,O1),-1)" becomes
					// "HoldsAt(KP(~F1(O2,O1)),-1)".
					if((newFormula.indexOf("KP") == -1) && (newFormula.indexOf("Knows") == -1)){
						if(newFormula.startsWith("~"))
							newFormula = new String("HoldsAt(KP(~" + newFormula.substring(newFormula.indexOf("HoldsAt(")+8,newFormula.lastIndexOf(",")) + ")" + newFormula.substring(newFormula.lastIndexOf(",")));
						else
							newFormula = new String("HoldsAt(KP(" + newFormula.substring(newFormula.indexOf("HoldsAt(")+8,newFormula.lastIndexOf(",")) + ")" + newFormula.substring(newFormula.lastIndexOf(",")));
					}// observation not in DECKT language
				}// if using DECKT

			} //sensors information
			// Events are always asserted, and HoldsAt only under DECKT. A non-DECKT HoldsAt that
			// is not at the current timepoint matches neither branch and yields an empty string.
			if((newFormula.indexOf("Happens") != -1)  || ((newFormula.indexOf("HoldsAt") != -1)  && (engManager.getRootEngine().useDECKT))){
				if (time < 0){
					// Negative times are relative: -1 is the current timepoint and -2 the next
					// one. For example, at timepoint 5, -1 gives 5+1-1=5 and -3 gives 7.
					time = engManager.ECTime.getTimepoint() + Math.abs(time) - 1;
				}
				// The tail is rebuilt as "<time>).", so "Happens(E1(O1),-1)" at timepoint 5
				// becomes "Happens(E1(O1),5).".
				newFormula = new String(newFormula.substring(0,newFormula.lastIndexOf(",")+1) + time + ").");
				String newRules = new String(engManager.AssertNewFormula(newFormula));
				System.out.println("-------> Asserting: " + newFormula);

				//Let's check if what has been added has any direct triggering effects
				if (time == engManager.getRootEngine().ECTime.getTimepoint()){
					for(int i=0; i < engManager.poolOfEngines.size(); i++){
						//Retrieve all current facts to compare later for triggering effects						
						String initialState = new String(((ReasonerEngine)engManager.poolOfEngines.get(i)).PrintResults(time,false));
						((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.eval("(focus STATECONSTRT)");
						((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.run();
						((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.eval("(focus TRIGGERAXIOMS)");
						((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.run();

						String engName = ((ReasonerEngine)engManager.poolOfEngines.get(i)).getName();
						String nextState = new String(((ReasonerEngine)engManager.poolOfEngines.get(i)).PrintResults(time,false));
						// A result line counts as already known if it appears anywhere in the
						// earlier snapshot, even as part of a longer line. Only lines not found
						// there are appended to that model's output.
						while (nextState.indexOf("\n") != -1){
							String nextLine = nextState.substring(0,nextState.indexOf("\n"));
							nextState = nextState.substring(nextState.indexOf("\n")+1);
							//Keep showing only propositions that were not known before
							if(!(initialState.indexOf(nextLine) != -1)){
								engManager.poolOfOutputs.put(engName,new String(((String)engManager.poolOfOutputs.get(engName)).concat(nextLine + "\n")));
								if(currentModelDisplayed.equalsIgnoreCase(engName)) 
									OutputjTextArea.append(nextLine + "\n");
							}
						}
					} //for each engine
					return newRules;
				}
				return newRules;
			}
		}
		// Reached when the prompt was cancelled, and callers get an empty string rather than null.
		return new String();
	}

	/**
	 * The menu bar holds File, then Options, then Help.
	 */
	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getFilejMenu());
			jJMenuBar.add(getMnOptions());
			jJMenuBar.add(getHelpjMenu());
		}
		return jJMenuBar;
	}

	private JMenuItem getExitjMenuItem() {
		if (ExitjMenuItem == null) {
			ExitjMenuItem = new JMenuItem();
			ExitjMenuItem.setText("Exit");
			ExitjMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					doExit(); 			 
				}
			});
		}
		return ExitjMenuItem;
	}

	private JMenu getFilejMenu() {
		if (FilejMenu == null) {
			FilejMenu = new JMenu();
			FilejMenu.setText("File");
			FilejMenu.add(getOpenECFilejMenuItem());
			FilejMenu.add(getOpenJessjMenuItem());
			FilejMenu.add(getSaveFilejMenu());
			FilejMenu.add(getSeparator());
			FilejMenu.add(getExitjMenuItem());
		}
		return FilejMenu;
	}

	private JMenu getHelpjMenu() {
		if (HelpjMenu == null) {
			HelpjMenu = new JMenu();
			HelpjMenu.setText("Help");
			HelpjMenu.add(getInterfacejMenuItem());
			HelpjMenu.add(getTipsjMenuItem());
			HelpjMenu.add(getAboutjMenuItem());
		}
		return HelpjMenu;
	}

	private JMenuItem getAboutjMenuItem() {
		if (AboutjMenuItem == null) {
			AboutjMenuItem = new JMenuItem();
			AboutjMenuItem.setText("About EC Jess Reasoner");
			AboutjMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					JOptionPane.showMessageDialog(null, "Cerber - Causal and Epistemic Rule-Based Event calculus Reasoner\nDECKT enabled, version 5.0\n\nCreated by Alex Sample\nhttp://reasoner.example/~asample\n\nCopyright 2012", "About DEC-Jess Reasoner",JOptionPane.INFORMATION_MESSAGE); 
				}
			});
		}
		return AboutjMenuItem;
	}

	private JMenuItem getOpenECFilejMenuItem() {
		if (OpenECFilejMenuItem == null) {
			OpenECFilejMenuItem = new JMenuItem();
			OpenECFilejMenuItem.setText("Open EC File...");
			OpenECFilejMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {  
					loadFile("ECjTextArea","FileChooser DialogBox");		
				}
			});
		}
		return OpenECFilejMenuItem;
	}

	private JMenuItem getOpenJessjMenuItem() {
		if (OpenJessjMenuItem == null) {
			OpenJessjMenuItem = new JMenuItem();
			OpenJessjMenuItem.setText("Open Jess File...");
			OpenJessjMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					loadFile("JessjTextArea","FileChooser DialogBox");
				}
			});
		}
		return OpenJessjMenuItem;
	}

	private JMenuItem getTipsjMenuItem() {
		if (TipsjMenuItem == null) {
			TipsjMenuItem = new JMenuItem();
			TipsjMenuItem.setText("Tips and Tricks...");
			TipsjMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Summarises the sentence forms the EC parser accepts, matching the comment
					// and terminator handling in doParseECDomain.
					JOptionPane.showMessageDialog(null, "General Rules\n" +
							"Comments start with \";\", variables start with \"?\". Spaces do not matter.\n" +
							"All sentences must end with \".\"\n\n" +
							"Syntactical Rules for Typing in EC Axioms\n" +
							"- Objects: \"sort: name(o1,...,on).\"\n  Ex. sort: switch(S1,S2,S3).\n" +
							"- Fluents: \"fluent: name(object type).\"\n  Ex. fluent: Closed(switch).\n" +
							"- Events: \"event: name(object type).\"\n  Ex. event: Open(switch).\n" +
							"- Observations (non-epistemic): \"HoldsAt(fluent(arguments),time).\"\n" +
							"  Observations (epistemic): \"HoldsAt(epistemic_predicate((~)fluent1(arguments)v...v(~)fluentN(arguments)),time).\"\n" +
							"  Ex. HoldsAt(Knows(OpenDoor(DoorA,Room1) v ~OpenWindow(WindowA,Room1),4).\n" +
							"- Narrative: \"Happens(event(arguments),time).\"\n  Ex. Happens(Close(S1), 0).\n" +
							"- Effect axioms: \"(~)HoldsAt(fluent(args),time)^..^(~)HoldsAt(fluent(args),time)=>Initiates(event(args),fluent(args),time).\"\n" + 
							"  Ex. HoldsAt(Activated(R),?t) ^ ~HoldsAt(Closed(S2),?t) => Terminates(Deactivate(R),Activate(R),?t).\n" +
							"- Trigger axioms: \"(~)HoldsAt(fluent(args),time)^..^(~)HoldsAt(fluent(args),time)=>Happens(event(args),time).\"\n" + 
							"  Ex. HoldsAt(Activated(R),?t) ^ ~HoldsAt(Closed(S2),?t) => Happens(Deactivate(R),?t).\n" +
							"- State Constraints: \"(~)HoldsAt(fluent(args),time)^..^(~)HoldsAt(fluent(args),time)=>(~)HoldsAt(fluent(args),time)\"\n" + 
							"  Ex. HoldsAt(F1(?x,?y),?t) ^ ~HoldsAt(F2(?x,?z),?t) => HoldsAt(F3(?x,?y,?z),?t).", "Syntactical Guidelines"
							,JOptionPane.INFORMATION_MESSAGE); 
				}
			});
		}
		return TipsjMenuItem;
	}

	private JButton getOutputFlushjButton() {
		if (OutputFlushjButton == null) {
			OutputFlushjButton = new JButton();
			OutputFlushjButton.setText("Flush");
			OutputFlushjButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The flush is delegated to the manager for all engines; the output view is
					// not refreshed here.
					engManager.FlushAllEngines();
				}
			});
		}
		return OutputFlushjButton;
	}


	private JMenuItem getInterfacejMenuItem() {
		if (InterfacejMenuItem == null) {
			InterfacejMenuItem = new JMenuItem();
			InterfacejMenuItem.setText("Interface...");
			InterfacejMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					JOptionPane.showMessageDialog(null, 
							"EC Axioms Tab\n" +
									"Parse Domain: parses the given EC axioms into a Jess program.\n" +
									"Reset: Resets all executions and reinitializes reasoner.\n" +
									"Jess Rules Tab\n" +
									"Parse current Jess file: parse the given rules into a Jess program.\n" +
									"Output Tab\n" +
									"Run: Executes the Jess program for the ammount of timepoints\n" +
									"\t written in the adjacent textbox.\n" +
									"Add event or observation: Assert new facts to the reasoner's agenda.\n" +
									"\t Use -1 to assert facts at the current timepoint, otherwise any\n" +
									"\t positive value is acceptable.\n" +
									"Flush: Removes from memory facts that are 2 timepoints older than\n" +
									"\t the current timepoint, for efficiency purposes.", "UI Features", JOptionPane.INFORMATION_MESSAGE); 
				}

			});
		}
		return InterfacejMenuItem;
	}


	private JSplitPane getOutputjSplitPane() {
		if (OutputjSplitPane == null) {
			OutputjSplitPane = new JSplitPane();
			OutputjSplitPane.setLeftComponent(getOutputjTree());
			OutputjSplitPane.setRightComponent(getOutputjScrollPane());
		}
		return OutputjSplitPane;
	}


	/**
	 * Not lazy: each call builds a new tree with the root "Models produced" and the child "Model
	 * 1", registers that child in treeNodes and selects it for display. It is called once, through
	 * the guarded split-pane getter.
	 */
	private JTree getOutputjTree() {
		DefaultMutableTreeNode models = new DefaultMutableTreeNode("Models produced");
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("Model 1");
		models.add(node);
		currentModelDisplayed = new String("Model 1");
		treeNodes.put(node.toString(), node);

		OutputjTree = new JTree(models);
		OutputjTree.addTreeSelectionListener(new TreeSelectionListener() { 
			public void valueChanged(TreeSelectionEvent arg0) {
				// Selecting a node shows the output stored under its label, or a blank area when
				// the pool has no entry for it.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)OutputjTree.getLastSelectedPathComponent();
				// The selected component is null when the selection is cleared, and the display is
				// then left unchanged.
				if (node == null) return;
				currentModelDisplayed = node.toString();
				if(engManager.poolOfOutputs.containsKey(currentModelDisplayed.toString())){
					OutputjTextArea.setText(engManager.poolOfOutputs.get(currentModelDisplayed).toString());  
				}
				else
					OutputjTextArea.setText("");
			}
		});
		return OutputjTree;
	}

	private JMenuItem getSaveECFilejMenuItem() {
		if (SaveECFilejMenuItem == null) {
			SaveECFilejMenuItem = new JMenuItem("Save EC File...");
			SaveECFilejMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					saveFile("ECjTextArea");
				}
			});
		}
		return SaveECFilejMenuItem;
	}
	private JMenu getSaveFilejMenu() {
		if (SaveFilejMenu == null) {
			SaveFilejMenu = new JMenu("Save File");
			SaveFilejMenu.add(getSaveECFilejMenuItem());
			SaveFilejMenu.add(getSaveJessFilejMenuItem());
		}
		return SaveFilejMenu;
	}
	private JMenuItem getSaveJessFilejMenuItem() {
		if (SaveJessFilejMenuItem == null) {
			SaveJessFilejMenuItem = new JMenuItem("Save Jess File...");
			SaveJessFilejMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					saveFile("JessjTextArea");
				}
			});
		}
		return SaveJessFilejMenuItem;
	}
	private JCheckBox getShowChangesCheckBox() {
		if (ShowChangesCheckBox == null) {
			ShowChangesCheckBox = new JCheckBox();
			ShowChangesCheckBox.setSelected(false);
			ShowChangesCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Copies the checkbox state to the manager's displayChanges flag, which it
					// reads on later runs.
					engManager.displayChanges = ShowChangesCheckBox.isSelected();
				}
			});
		}
		return ShowChangesCheckBox;
	}
	private JLabel getShowChangesLabel() {
		if (ShowChangesLabel == null) {
			ShowChangesLabel = new JLabel(" Display only\n changes:");
		}
		return ShowChangesLabel;
	}
	private JMenuItem getShowFactsMenuItem() {
		if (ShowFactsMenuItem == null) {
			ShowFactsMenuItem = new JMenuItem("Enable/Disable KB snapshot");
			ShowFactsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Toggles the manager's showInfo flag. When switching on, it also has each
					// engine evaluate the Jess "(facts *)" command to print its current facts.
					if(engManager.showInfo){
						engManager.showInfo = false;
						System.out.println("-----> Printing Jess facts has been disabled.");
					}
					else{
						engManager.showInfo = true;
						try {
							for(int i=0; i<engManager.poolOfEngines.size(); i++){
								System.out.println("KB of " + ((ReasonerEngine)engManager.poolOfEngines.get(i)).getName());
								((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.eval("(facts *)");
							}
						} catch (JessException je) {
							System.out.print("An error occurred at line " + je.getLineNumber());
							System.out.println(": " + je.getProgramText());
							System.out.println("Message: " + je.getMessage());}
						System.out.println("-----> Printing Jess facts has been enabled.");
					}
				}
			});
		}
		return ShowFactsMenuItem;
	}
	private JMenuItem getShowUIMenuItem() {
		if (ShowUIMenuItem == null) {
			ShowUIMenuItem = new JMenuItem("Enable/Disable UI Info");
			ShowUIMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {	
					// Toggles whether the manager shows derivations in the UI, and logs the new
					// state to standard output.
					if(engManager.showUIInfo){
						engManager.showUIInfo = false;
						System.out.println("-----> Displaying derivations on the UI has been disabled.");
					}
					else{
						engManager.showUIInfo = true;
						System.out.println("-----> Displaying derivations on the UI has been enabled.");
					}
				}
			});
		}
		return ShowUIMenuItem;
	}
	private JMenu getMnOptions() {
		if (mnOptions == null) {
			mnOptions = new JMenu("Options");
			mnOptions.add(getShowFactsMenuItem());
			mnOptions.add(getShowUIMenuItem());
			mnOptions.add(getDestructiveUpdateJCheckBox());
		}
		return mnOptions;
	}
	/**
	 * Checking the option sets destrUpdate on each engine and runs its CHANGE2DESTRUCTIVE module;
	 * unchecking runs CHANGE2NONDESTRUCTIVE. A Jess error in one engine is printed, and the loop
	 * goes on to the rest.
	 */
	private JCheckBoxMenuItem getDestructiveUpdateJCheckBox() {
		if (DestructiveUpdateJCheckBox == null) {
			DestructiveUpdateJCheckBox = new JCheckBoxMenuItem("Destructive Update");
			DestructiveUpdateJCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					if(DestructiveUpdateJCheckBox.isSelected()){
						for(int i=0; i<engManager.poolOfEngines.size(); i++){
							try{
								((ReasonerEngine)engManager.poolOfEngines.get(i)).destrUpdate = true;
								((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.eval("(focus CHANGE2DESTRUCTIVE)");
								((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.run();
							}
							catch (JessException je) {
								System.out.print("An error occurred at line " + je.getLineNumber() + " while running CHANGE2DESTRUCTIVE module" );
								System.out.println(": " + je.getProgramText());
								System.out.println("Message: " + je.getMessage());
							}
						}
						System.out.println("-----> Destructive update of the KB has been enabled.");
					}
					else{
						for(int i=0; i<engManager.poolOfEngines.size(); i++){
							try{
								((ReasonerEngine)engManager.poolOfEngines.get(i)).destrUpdate = false;
								((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.eval("(focus CHANGE2NONDESTRUCTIVE)");
								((ReasonerEngine)engManager.poolOfEngines.get(i)).engine.run();
							}
							catch (JessException je) {
								System.out.print("An error occurred at line " + je.getLineNumber() + " while running CHANGE2NONDESTRUCTIVE module" );
								System.out.println(": " + je.getProgramText());
								System.out.println("Message: " + je.getMessage());}
						}
						System.out.println("-----> Destructive update of the KB has been disabled.");
					}

				}
			});
		}
		return DestructiveUpdateJCheckBox;
	}
	private JSeparator getSeparator() {
		if (separator == null) {
			separator = new JSeparator();
		}
		return separator;
	}

	/**
	 * Reads the given path straight into the EC tab with no chooser.
	 */
	public void LoadECFile(String filename){
		loadFile("ECjTextArea", filename);
	}

	public void LoadJessFile(String filename){
		loadFile("JessjTextArea", filename);
	}

	/**
	 * Sets DECKT mode without a dialog and loads the DECKT axioms before parsing when epistemic is
	 * true. Unlike the interactive path, it leaves destructive update as it is.
	 */
	public void ParceECDomain(boolean epistemic){
		try{
			engManager.getRootEngine().useDECKT = epistemic;
			if(epistemic)
				engManager.getRootEngine().engine.batch("./ObvoFen/DECKTAxioms.clp");
			doParseECDomain(null,false);
		} catch (JessException je) {
			System.out.print("An error occurred at line " + je.getLineNumber());
			System.out.println(": " + je.getProgramText());
			System.out.println("Message: " + je.getMessage());
		}
	}

	/**
	 * Same as the Reset button: clears the Jess and output areas and disables Run.
	 */
	public void ResetReasoner(){
		try{
			doReset(true);
		} catch (JessException je) {
			System.out.print("An error occurred at line " + je.getLineNumber());
			System.out.println(": " + je.getProgramText());
			System.out.println("Message: " + je.getMessage());
		}
	}

	public void FlushEngineMemory(){
		engManager.FlushAllEngines();
	}

	/**
	 * Retracts across all engines, then reloads the displayed text. It expects poolOfOutputs to
	 * hold an entry for currentModelDisplayed.
	 */
	public void RetructEngineAtTimepoint(int timepoint){
		engManager.RetractAllEngines(timepoint);
		OutputjTextArea.setText(engManager.poolOfOutputs.get(currentModelDisplayed).toString());
	}

	public void ProgressXTimepoints(int timepoints){
		try{
			doRun(timepoints);
		} catch (JessException je) {
			System.out.print("An error occurred at line " + je.getLineNumber());
			System.out.println(": " + je.getProgramText());
			System.out.println("Message: " + je.getMessage());
		}
	}

	/**
	 * Returns the Jess rules generated for the expression, or an empty string on a Jess error or
	 * when nothing was asserted.
	 */
	public String AssertEventOrObservation(String expression){
		try{
			return doAddEvent(expression);
		} catch (JessException je) {
			System.out.print("An error occurred at line " + je.getLineNumber());
			System.out.println(": " + je.getProgramText());
			System.out.println("Message: " + je.getMessage());
		}
		return new String();
	}
	
	public Vector getCurrentState(){
		return engManager.getCurrentStateOfAllEngines();
	}
	
	/**
	 * Sets only the destrUpdate flag on each engine, without running the conversion modules that
	 * the menu action runs. setSelected updates the menu check without firing its ActionListener.
	 */
	public void setDestructiveUpdate(boolean state){
		for(int i=0; i<engManager.poolOfEngines.size(); i++){
			((ReasonerEngine)engManager.poolOfEngines.get(i)).destrUpdate = state;
		}
		DestructiveUpdateJCheckBox.setSelected(state);
		System.out.print("-----> Destructive update of the KB has been ");
		if(state)
			System.out.println("enabled.");
		else
			System.out.println("disabled.");
	}


}
