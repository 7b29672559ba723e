/*
 * Posts the player's score to a configured HTTP endpoint on a background thread and turns the
 * binary reply into either a ranking list or an error code for the game screen. send serializes
 * the static fields and texts into payload, then run retries post, which stores the body in
 * response. handleResponse parses that body into items and hands control back through
 * ArcadeScreen.goNext or notifyGame, and state blocks a second send until one of those resets it
 * to 0.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSender implements Runnable {

	public static int gameId, version;
	public static String serverUrl;
	public static int level = 0;
	public static int score = 0;
	
	private static ScoreSender instance;
	
	private byte[] payload, response;

	private byte state = 0; //0-idle, 10-sending
	
	public Vector items;

	private boolean notifyOnReply;

	public static final ScoreSender getInstance() {
		if (instance == null) {
			instance = new ScoreSender();
		}
		return instance;
	}

	public static final void setLevel(int level) {
		ScoreSender.level = level;
	}

	public final void send(boolean notifyOnReply) {
		byte[] payload = null;

		this.notifyOnReply = notifyOnReply;
		
		// A send made while another is in flight is dropped; state only returns to 0 in
		// handleResponse or notifyGame.
		if (state != 0) return;
		
		state = 10;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			
			// The server reads these fields back in this exact order: four header values, the team
			// and two texts as UTF strings, then version, gameId, a constant, the reply flag,
			// level, score and two trailer bytes.
			dos.writeByte(1);
			dos.writeInt(3);
			dos.writeByte(1);
			dos.writeByte(10);
			dos.writeUTF(GameAssets.getPlayerTeam());
			dos.writeUTF(ArcadeScreen.getFirstText());
			dos.writeUTF(ArcadeScreen.getSecondText());
			dos.writeInt(version);
			dos.writeInt(gameId);
			dos.writeInt(10);
			dos.writeBoolean(notifyOnReply);
			dos.writeInt(level);
			dos.writeInt(score);
			dos.writeByte(5);
			dos.writeByte(5);
			
			payload = baos.toByteArray();
			
			dos.close();
			baos.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If serialization threw, payload stays null, and every post attempt then ends as -2.
		this.payload = payload;
		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		int statusCode = 0;
		
		// There are up to five attempts. The first post that returns without throwing ends the
		// loop, even with a non-2xx code; an IOException counts as -1 and any other exception as
		// -2.
		for (int i=0; i<5; i++) {
			try {
				statusCode = post();
				break;
			} catch (IOException ioe) {
				statusCode = -1;
			} catch (Exception e) {
				statusCode = -2;
			}
			
		}
		
		handleResponse(statusCode);

	}
	
	private int post() throws IOException {
		int ret = -1;
		// cria conexao
		HttpConnection httpConnection = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		OutputStream os = null;
		byte[] buffer = this.payload;
		synchronized (ScoreSender.this) {
			
			try {
				httpConnection = openConnection(buffer.length);
				
				os = httpConnection.openOutputStream();
				os.write(buffer);
				os.close();
				os = null;
				// obtem codigo da resposta
				ret = httpConnection.getResponseCode();
				
				if (isSuccess(ret)) {

					dis = httpConnection.openDataInputStream();
					baos = new ByteArrayOutputStream();

					int data = 0;
					while ((data = dis.read()) != -1) {
						baos.write((byte) data);
					}
					response = baos.toByteArray();
	
					// A 2xx reply with an empty body is treated as failure -3.
					if (response.length == 0) {
						ret = -3;
					}
				}
			} finally {
				if (dis != null) {
					dis.close();
				}
				if (baos != null) {
					baos.close();
				}
				if (httpConnection != null) {
					httpConnection.close();
				}		
				
			}
		}
		
		return ret;
	}
	
	private HttpConnection openConnection(int contentLength) throws IOException {
		HttpConnection httpConnection = null;
		// Each open that throws waits 3 s, so three failures cost about 9 s before the IOException
		// that run records as -1.
		for (int i=0; i<3; i++) {
			try {
				httpConnection = (HttpConnection) Connector.open(
								serverUrl
								, Connector.READ_WRITE);
				httpConnection.setRequestMethod(HttpConnection.POST);
				httpConnection.setRequestProperty("Content-Length",
						String.valueOf(contentLength));
				if (httpConnection != null) {
					break;
				} else {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					} // espera para tentar uma nova conexao
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				} // espera para tentar uma nova conexao
			}
		}
		if (httpConnection == null) {
			throw new IOException("Erro ao tentar estabelecer conexao");
		}
		return httpConnection;
	}
	
	private boolean isSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}

	public final void handleResponse(int errorCode) {

		// response can still hold an earlier reply, so the status check is what rejects a failed
		// post; a 404, for example, lands here.
		if (    response == null || errorCode == -1 || errorCode == -2 
				|| errorCode == -3
				|| !isSuccess(errorCode)) {
			
			state = 0;
			notifyGame((byte)-1);

			
		} else {
			
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			DataInputStream dis = new DataInputStream(bais);

			try {
				
				byte tag = dis.readByte();
				
				//is an error code?
				if (tag < 0) {
					// A negative first byte marks an error: the next byte is the code passed to
					// notifyGame, and code -6 also carries one UTF message in items.
					tag = dis.readByte();
					state = 0;
					if (tag == -6){
						this.items = new Vector(1);
						this.items.addElement(dis.readUTF());
						this.items.trimToSize();
					}

					notifyGame(tag);
					
				} else if (tag == 11) {

					GameAssets.setPlayerName(dis.readUTF());
					GameAssets.setPlayerTeam(dis.readUTF());
					byte size = dis.readByte();

					// Each entry adds four elements in order (rank Integer, icon Byte, name
					// String, score String), so two entries give 8 elements; a negative size makes
					// the Vector constructor throw, which ends in notifyGame(-1).
					this.items = new Vector(size * 4);
					for (int i = 0; i < size; i++) {
						items.addElement(new Integer(dis.readInt()));//rank position
						items.addElement(new Byte(dis.readByte()));//icone index
						items.addElement(dis.readUTF());//user name
						items.addElement(String.valueOf(dis.readInt()));//user score
					}
					this.items.trimToSize();

					state = 0;
					ArcadeScreen.goNext(!notifyOnReply);
					
				} else {
					//cannot identify the error
					notifyGame((byte)-1);
				}
				
				return;
				
			} catch (Exception e) {
				//erro ao receber a resposta do servidor
				state = 0;
				
				notifyGame((byte)-1);

				return;
			}
		}
		
	}
	
	/**
	 * Resets state and queues a game-screen state change that carries statusCode; -1 stands for
	 * any failure the reply did not name.
	 */
	private void notifyGame(byte statusCode) {
		state = 0;
		MIDletController.getInstance().gameScreen.queueState(0, 16, statusCode);
	}

	public static final void setScore(int score) {
		ScoreSender.score = score;
	}
}
