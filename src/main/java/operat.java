/*
 * Turns a randomly drawn quiz file into a window of labels, text fields and pictures, then grades
 * typed answers against those kept from the file. The caller fills Files, sets cpth and calls
 * DoText, which clears the old panels and answers and runs start. start fills fians (expected
 * answers) and txtFld (fields) row for row by answer group. The Next button checks every group: a
 * full pass drops the file from Files, and a miss shows the answers in red. Closing the correct or
 * wrong dialog draws the next file, while closing the finished dialog only hides the window.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

//クイズファイルを整形して表示するメソッドを含む
public class operat {
	 //問題数の上限
	final int END_OF_ANSWERS = 1999;
	//連結JPanel(外枠)のインデックス番号
	final int INDEX_OF_JPNL = 1;
	/**
	 * Folder of the chosen quiz set; start() copies it into user.dir and reads picture names
	 * relative to it.
	 */
	String cpth;
	// 乱数で選んだファイルの番号
	int num = 0;
	// JPanelの初期化
	JPanel jpnl = new JPanel();
	/**
	 * Holds one row panel per line read by start, so line n of the file is shown in rjpnl.get(n);
	 * this only holds if the list is empty when start begins.
	 */
	ArrayList<JPanel> rjpnl = new ArrayList<JPanel>();

	// 不正解音、正解音の初期化
	AudioClip ac1, ac2;

	File AllFiles[];
	/**
	 * Pool of quiz files still to be answered. start draws from it by the random index num, and
	 * NextActionListener removes that entry after a full pass.
	 */
	ArrayList<File> Files = new ArrayList<File>();
	JFrame jfrm = new JFrame();

	// 読み込んだ行をStringとして格納する
	String line, ans;
	String spans[], spans1[];

	// 各種ウィンドウの初期化
	JDialog jdialog1 = new JDialog();
	JDialog jdialog2 = new JDialog();
	JDialog jdialog3 = new JDialog();

	/**
	 * Each row is one answer group, either a lone quoted answer or one bracketed list, and each
	 * column is a place in that group. Unused cells stay null, and the grader uses null as its end
	 * marker for rows and columns.
	 */
	String fians[][] = new String[END_OF_ANSWERS + 1][20];

	String Ques[];
	JLabel jlb[];
	/**
	 * Matches fians cell for cell, because start always advances p together with y1.
	 */
	TextField txtFld[][] = new TextField[END_OF_ANSWERS + 1][20];

	JPanel ButtonsPanel = new JPanel();

	Container contentPane;

	/**
	 * Icons for the pictures of the current line; p1 restarts at 0 on every line, so the slots are
	 * reused per line.
	 */
	ImageIcon img[] = new ImageIcon[100];

	JScrollPane scrl = new JScrollPane(jpnl);

	boolean frg = false, frg2 = false, frg3 = false, frg4 = false, frg5 = false, frg6 = false, frg7 = false;

	public operat() {
		JButton NextBtn = new JButton("次へ");
		NextBtn.addActionListener(new NextActionListener());
		ButtonsPanel.add(NextBtn);
		jfrm.setLayout(new BorderLayout());
		jfrm.add("South", ButtonsPanel);

		// 問題集終了時パネル
		jdialog1.setLayout(new BorderLayout());
		jdialog1.add("North", new JLabel("問題集が終わりました"));
		JButton jbtn1 = new JButton("OK");
		jbtn1.addActionListener(new CloseActionListener());
		jdialog1.add("South", jbtn1);
		jdialog1.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jdialog1.setSize(255, 255);
		jdialog1.pack();

		// 不正解時パネル
		jdialog2.setLayout(new BorderLayout());
		jdialog2.add("North", new JLabel("不正解です。"));
		JButton jbtn2 = new JButton("OK");
		jbtn2.addActionListener(new myActionListener1());
		jdialog2.add("South", jbtn2);
		jdialog2.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jdialog2.setSize(255, 255);
		jdialog2.pack();

		// 正解時パネル
		jdialog3.setLayout(new BorderLayout());
		jdialog3.add("North", new JLabel("正解です。"));
		JButton jbtn3 = new JButton("OK");
		jbtn3.addActionListener(new myActionListener2());
		jdialog3.add("South", jbtn3);
		jdialog3.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		jdialog3.setSize(355, 355);
		jdialog3.pack();

		// 不正解時音楽
		ac1 = Applet.newAudioClip(operat.class.getResource("beep01.wav"));

		// 正解時音楽
		ac2 = Applet.newAudioClip(operat.class.getResource("chimu06.wav"));
	}

	//クイズを出題する
	//クイズファイルを読み込んで整形して表示するためのメソッド
	public void start() {
		System.setProperty("user.dir", cpth);
	
		// Matches one quoted answer with an optional "(" before it and an optional "," and ")"
		// after it. For "('a','b')", the first find gives "('a'," and the next gives "'b')".
		Pattern Answer = Pattern.compile("\\(?'{1}[^']+'{1},?\\)?");
		Pattern pic = Pattern.compile("#{1}[^#]+#{1}");

		int y1 = 0;
		int p = 0;

		// Files must not be empty here: an empty list gives num 0, and Files.get(0) throws.
		num = (int) (Math.random() * Files.size());
		contentPane = new Container();

		try {
			// ファイルを読み出す
			// 読み出したファイルの名前をタイトルに反映させる
			String fname = Files.get(num).toString();
			// The title is the whole path up to its first '.'. For example, "/q/set1/a.quiz" gives
			// "/q/set1/a", and a dot in a folder name cuts the title earlier.
			String[] sfname = fname.split("\\.");
			jfrm.setTitle(sfname[0]);
			// 文字コードをUnicode(UTF-16)で読み出す
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(Files.get(num)), "Unicode"));
			// JPanelの大枠を作成
			// 縦並びに設定する
			jpnl.setLayout(new BoxLayout(jpnl, BoxLayout.Y_AXIS));

			// JPanelの小枠を作成
			for (int i1 = 0; i1 < rjpnl.size(); i1++) {
				rjpnl.add(new JPanel());
				rjpnl.get(i1).setLayout(new BoxLayout(rjpnl.get(i1), BoxLayout.LINE_AXIS));
			}

			int row = 0;

			int p1;
			// 行ごとにループ
			while ((line = br.readLine()) != null) {
				// p1 counts pictures within this line only, and n indexes the plain-text pieces of
				// the line in Ques.
				p1 = 0;
				int n = 0;
				// Picture names are matched before NFKC, so a file name keeps its own form.
				Matcher m1 = pic.matcher(line);
				line = Normalizer.normalize(line, Normalizer.Form.NFKC);
				Matcher m = Answer.matcher(line);

				// 行ごとに小枠追加
				rjpnl.add(new JPanel());
				frg = false;
				// h is the column within the current answer group. It is kept across matches while
				// a bracket is open (frg3), so each bracketed answer lands in the next column.
				int h = 0;
				//マッチャーにマッチするものがあれば繰り返す
				//文頭から文末まで繰り返す
				while (((frg4 = m.find()) || (frg5 = m1.find()))) {
					frg6 = false;
					//括弧の途中でなければ答えの番号を最初に戻す
					if (!frg3) {
						h = 0;
					}

					// frg records that the line had a match, which skips the fallback that shows
					// the whole line. Ques is the text between matches: "Q 'x' end" gives ["Q ", "
					// end"].
					frg = true;
					// ' '単位で質問を分割
					Ques = line.split("\\(?'[^']*'\\)?|#[^#]+#");

					// Outside a bracket, the text piece before each match is shown. The n bound
					// matters because split drops trailing empty pieces when a line ends in a
					// match.
					if (!frg3&&n<Ques.length) {
						rjpnl.get(row).add(new JLabel(Ques[n]));
						n++;
					}

					if (frg4) {
						ans = m.group();
						spans = ans.split("'");

						// ' 'の間が複数あるとき
						// (の場合 で発動
						// 括弧の中に答えが複数くるときなので
						if (spans[0].equals("(") || frg3) {
							// Takes the quoted parts of one match. "('a'," splits to ["(", "a",
							// ","], so n3 is only 1. A following ")" closes the group; anything
							// else shows the next text piece and leaves frg3 set, so the next
							// match "'b')" fills column 1 of the same group.
							for (int n3 = 1; n3 < spans.length - 1; n3++) {
								
								fians[y1][h] = spaceDel(spans[n3]);

								txtFld[p][h] = new TextField();
								txtFld[p][h].setColumns(15);
								txtFld[p][h].addActionListener(new TextListenerUni());
								rjpnl.get(row).add(txtFld[p][h]);
								h++;

								if (spans[n3 + 1].equals(")")) {
									frg3 = false;
									break;
								} else {
									rjpnl.get(row).add(new JLabel(Ques[n]));
									n++;
									frg3 = true;
								}

							}
							// 通常の回答時(1個だけ)
							// '回答'て感じ
						} else {
							// A lone answer "'x'" splits to ["", "x"] and fills column 0 of its
							// group; its field gets no TextListenerUni.
							fians[y1][0] = spaceDel(spans[1]);

							txtFld[p][0] = new TextField();
							txtFld[p][0].setColumns(15);
							rjpnl.get(row).add(txtFld[p][0]);

						}
					}

					// While a bracket is open neither index moves, so "('a','b')" puts both
					// answers in one row before p and y1 advance.
					if (!frg3 && !frg5) {
						p++;
						y1++;
					}

					if (frg5 && !frg6) {

						BufferedImage readImage = null;
						// spans1[1] is the text between the # marks, used as a file name in the
						// chosen folder.
						spans1 = m1.group().split("#");
						File crnt = new File(cpth);
						// The picture path is cpth plus the separator plus the text between the #
						// marks, e.g. "#fig.png#" gives cpth/fig.png.
						File fl = new File(crnt.getAbsolutePath() + System.getProperty("file.separator") + spans1[1]);
						try {
							readImage = ImageIO.read(fl);
						} catch (IOException e) {
							// A picture that can't be read is left out; the lines after it still load.
							e.printStackTrace();
							continue;
						}

						img[p1] = new ImageIcon();
						img[p1].setImage(readImage);

						rjpnl.get(row).add(new JLabel(img[p1]));
						p1++;
					}
				}

				// Shows the text after the last match, if split kept such a piece.
				if (frg&&n<Ques.length) {
					rjpnl.get(row).add(new JLabel(Ques[n]));
					n++;
				}
				// 答えも画像もない行はそのまま表示する
				if (!frg) {
					rjpnl.get(row).add(new JLabel(line));
				}

				jpnl.add(rjpnl.get(row));

				// 出すことができる限界を設定(END_OF_ANSWERS)
				row++;
				// Stops reading after END_OF_ANSWERS lines; the rest of the file is not shown.
				if (row >= END_OF_ANSWERS) {
					break;
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		jfrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// スクロールバー設定
		scrl.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrl.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// スクロールバー追加
		jfrm.getContentPane().add(scrl, BorderLayout.CENTER);

		// デフォルトサイズの指定
		jfrm.setSize(900, 600);
		// ウィンドウサイズを推奨内容の jPanelに合わせる
		jfrm.pack();
		// ウィンドウの表示場所を画面中央の設定
		jfrm.setLocationRelativeTo(null);
		// 表示
		jfrm.setVisible(true);
	}

	//「次へ」ボタンの動作
	//記入回答と答えの内容を比較して
	//正誤判定をおこなう
	class NextActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String Answer[][] = new String[END_OF_ANSWERS + 1][20];
			int end1 = 0;
			// end1 becomes the last group with an expected answer, found by scanning to the first
			// null row. With no answers at all it stays 0.
			for (int n = 0; fians[n][0] != null; n++) {
				end1 = n;
				if (end1 == END_OF_ANSWERS) {
					break;
				}
			}

			int r;

			int end2;

			for (int i = 0; i <= end1; i++) {
				r = 0;
				end2 = 0;
				// end2 is the last filled column of group i, so a group of two answers gives 1.
				for (int k = 0; fians[i][k] != null; k++) {
					end2 = k;
				}

				// Typed text is cleaned the way expected answers are: spaces are removed, then
				// NFKC is applied. This makes "Ａ Ｂ" and "AB" compare equal.
				for (int o = 0; o <= end2; o++) {
					Answer[i][o] = spaceDel(txtFld[i][o].getText());
					Answer[i][o] = Normalizer.normalize(Answer[i][o], Normalizer.Form.NFKC);
				}

				// Each expected answer may match any field of its group, so bracketed answers can
				// be typed in any order. A matched entry is nulled so it counts once; with
				// expected [a,b] and typed [b,a], r reaches 2 = end2 + 1.
				for (int i1 = 0; i1 <= end2; i1++) {
					for (int w1 = 0; w1 <= end2; w1++) {
						fians[i][i1] = Normalizer.normalize(fians[i][i1], Normalizer.Form.NFKC);
						if (fians[i][i1].equals(Answer[i][w1])) {
							Answer[i][w1] = null;

							r += 1;
							break;
						}
					}
				}

				// Groups that pass fall through to the next one. Only when the last group passes
				// is the file removed and the answers cleared.
				if (r >= (end2 + 1) && r != 0) {
					if (i == end1) {
						// ファイルリストのランダム値番目のファイルを削除
						Files.remove(num);
						Files.trimToSize();

						// 回答のnullfill
						for (int l1 = 0; l1 <= END_OF_ANSWERS; l1++) {
							for (int l2 = 0; l2 < 20; l2++) {
								fians[l1][l2] = null;
							}
						}

						// With no file left, the finished dialog is shown instead of the correct
						// one, and its OK hides the quiz window without loading another file.
						if (Files.size() == 0) {
							jdialog1.setLocationRelativeTo(null);
							jdialog1.setVisible(true);

							ac2.play();

							break;
						}

						jdialog3.setLocationRelativeTo(null);
						jdialog3.setVisible(true);

						ac2.play();
					}
				} else {
					// On the first failing group, every expected answer is written in red into its
					// field and all answers are cleared, then grading stops. The file stays in
					// Files and may be drawn again.
					r = 0;

					// 回答のnullfill
					for (int l1 = 0; l1 <= END_OF_ANSWERS; l1++) {
						for (int l2 = 0; l2 < 20; l2++) {
							if (fians[l1][l2] != null) {
								txtFld[l1][l2].setText(fians[l1][l2]);
								txtFld[l1][l2].setForeground(Color.red);
							}
							fians[l1][l2] = null;
						}
					}

					jdialog2.setLocationRelativeTo(null);
					jdialog2.setVisible(true);

					ac1.play();
					break;
				}
			}
		}

	}

	// テキストファイルを開く
	void DoText() {
		// ウィンドウを消す
		jfrm.setVisible(false);

		// This has to run before start, which adds rows by rjpnl.get(row) starting from an empty
		// list. A fresh fians keeps the grader's null end markers valid.
		rjpnl.clear();

		jpnl.removeAll();

		frg2 = false;

		// Answers of a quiz left unanswered are dropped.
		fians = new String[END_OF_ANSWERS + 1][20];

		// テキストを表示する
		start();
	}

	//パネルを閉じて終了するためのリスナー
	public class CloseActionListener implements ActionListener {
		/**
		 * Does not call start, since this dialog only appears once Files is empty.
		 */
		public void actionPerformed(ActionEvent e) {

			
			// ウィンドウを消す
			jfrm.setVisible(false);

			// 問題番号と画像の初期化
			rjpnl.clear();

			jpnl.removeAll();

			frg2 = false;

			// パネル消す
			jdialog1.setVisible(false);

			ac2.stop();
		}
	}

	//不正解時にパネルを閉じるためのリスナー
	public class myActionListener1 implements ActionListener {
		/**
		 * After a wrong answer the file is still in Files, so DoText may draw the same quiz again.
		 */
		public void actionPerformed(ActionEvent e) {
			// パネル消す
			jdialog2.setVisible(false);

			// フラグを変動
			frg2 = true;

			ac1.stop();

			// テキストを表示する
			DoText();
		}
	}

	//正解時にパネルを閉じるためのリスナー
	public class myActionListener2 implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// パネル消す
			jdialog3.setVisible(false);

			// フラグを変動
			frg2 = true;

			ac2.stop();

			// テキストを表示する
			DoText();
		}
	}

	//テキストフィールドに記入されたときのリスナー
	public class TextListenerUni implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Fires on Enter in a bracketed-answer field and writes the text back after a round
			// trip through UTF-16 bytes.
			TextField txtf = (TextField) e.getSource();
			String txt = txtf.getText();
			String Untxt;
			try {
				// テキストフィールドの入力をUnicodeのバイト列から文字列に作り直す
				Untxt = new String(txt.getBytes("Unicode"), "Unicode");
				// テキストウィンドウに反映
				txtf.setText(Untxt);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
	}

	// 文字中のスペースをすべて消す
	//マッチしたものを
	//置換する
	String spaceDel(String str) {
		return Pattern.compile("　|\\s").matcher(str).replaceAll("");
	}

	public String getCpth() {
		return cpth;
	}

	/**
	 * Has to be called before DoText, because start copies this into user.dir and builds picture
	 * paths from it.
	 */
	public void setCpth(String cpth) {
		this.cpth = cpth;
	}

}
