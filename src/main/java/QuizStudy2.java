/*
 * Opens the main window, whose File menu lets the user pick a folder. The .quiz files in that
 * folder go into one shared operat instance, and a quiz starts through its DoText method. When the
 * folder holds no .quiz files, a small dialog reports that nothing was found instead. The same
 * operat object serves every opening, so its quiz window and file pool carry over between choices.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

//クイズファイルを選択するためのメインスレッドに相当する
//専用のウィンドウを開く
public class QuizStudy2 extends JFrame {
	private static final long serialVersionUID = 1830781344852666488L;

	public static void main(String[] args) {
		new QuizStudy2();
	}

	File[] AllFiles;
	/**
	 * Lives as long as the window, so the quiz window, file pool and answers are reused each time
	 * a folder is opened.
	 */
	operat ope = new operat();
	JDialog jdialog = new JDialog();
	JFileChooser chooser;
	String frstPath = null;

	public QuizStudy2() {
		jdialog.setLayout(new BorderLayout());
		jdialog.add("North", new JLabel("問題が見つかりません"));
		JButton jbtn1 = new JButton("OK");
		jbtn1.addActionListener(new onCloseActionListener());
		jdialog.add("South", jbtn1);
		jdialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jdialog.setSize(255, 255);
		jdialog.setLocationRelativeTo(null);
		jdialog.pack();
		setTitle("勉強クイズ2");
		setSize(680, 480);
		setLocationRelativeTo(null);
		JMenuBar jb = new JMenuBar();
		JMenu jm = new JMenu("ファイル");
		JMenuItem jmi1 = new JMenuItem("問題集を開く");
		jmi1.addActionListener(new OpenActionLisstener());
		JMenuItem jmi2 = new JMenuItem("終了");
		jmi2.addActionListener(new EndActionLisstener());
		jm.add(jmi1);
		jm.add(jmi2);
		jb.add(jm);
		frstPath = new File(".").getAbsolutePath();
		setJMenuBar(jb);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);
	}

	class OpenActionLisstener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Puts the startup folder back into user.dir, because operat.start overwrites that
			// property with the last quiz folder.
			System.setProperty("user.dir", frstPath);
			chooser = new JFileChooser("./workPages");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int selected = chooser.showOpenDialog(QuizStudy2.this);
			if (selected == JFileChooser.APPROVE_OPTION) {
				File fl = chooser.getSelectedFile();
				// cpth has to be set before DoText, since start reads picture files relative to
				// it.
				ope.setCpth(chooser.getSelectedFile().toString());
				// Files is only appended to, never emptied here. Files left from earlier folders
				// stay in the pool, and choosing the same folder again adds its files a second
				// time.
				ope.AllFiles = fl.listFiles(getFileExtensionFilter(".quiz"));
				if (ope.AllFiles.length != 0) {
					for (int n1 = 0; n1 < ope.AllFiles.length; n1++) {
						ope.Files.add(ope.AllFiles[n1]);
					}
					// Resets the quiz window as after an answer, so a quiz already showing is replaced.
					ope.DoText();
				} else {
					jdialog.setVisible(true);
				}
			} else if (selected == JFileChooser.CANCEL_OPTION) {
				chooser.setVisible(false);
			}
		}
	}

	class EndActionLisstener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}

	public class onCloseActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			chooser.removeAll();
			jdialog.setVisible(false);
		}
	}

	public static FilenameFilter getFileExtensionFilter(String extension) {
		return new FilenameFilter() {
			public boolean accept(File file, String name) {
				// This is a case-sensitive suffix test, so "a.quiz" is accepted and "a.QUIZ" is
				// not.
				return name.endsWith(extension);
			}
		};
	}
}
