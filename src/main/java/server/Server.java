/*
 * A small key-value store served over TCP or UDP, chosen by the first argument ("ts" or "us"),
 * with the port as the second. Both transports hand each text command to the synchronized process
 * method, which dispatches to Operations over the shared static map. TCP gives each connection its
 * own thread; UDP answers datagrams one at a time.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class Server  {
	public static HashMap<String ,String> data = new HashMap<String, String>();
	private static Operations operation = new Operations();
	public static void main(String[] args) throws Exception {
		if("ts".equals(args[0])) {
			int port = Integer.valueOf(args[1]);
			try(ServerSocket socket = new ServerSocket(port)){
				Socket client = null;
				boolean listen = true;
				System.out.println("server is on，waiting for client to send data......");
				while(listen) {
					client = socket.accept();
					new ServerThread(client);
				}
			}
		}else if("us".equals(args[0])) {
			int port = Integer.valueOf(args[1]);
			byte[] buf = new byte[1024];
			String str_receive = "";
			String str_send = "";
			try(DatagramSocket ds = new DatagramSocket(port)){
				DatagramPacket dp_receive = new DatagramPacket(buf,1024);
				System.out.println("server is on, waiting for client to send data......");
				boolean flag = true;
				while(flag) {
					ds.receive(dp_receive);
					// Decodes only the bytes actually received, using the platform default
					// charset.
					str_receive = new String(dp_receive.getData(),0,dp_receive.getLength());
					str_send = process(str_receive);
					byte[] sendBytes = str_send.getBytes();
					// The reply goes to the sender's host but always to port 12343, not to the
					// sender's source port.
					DatagramPacket dp_send = new DatagramPacket(sendBytes,sendBytes.length,dp_receive.getAddress(),12343);
					ds.send(dp_send);
					dp_receive.setLength(1024);//receive之后dp_receive的length变为收到数据的length值，这里必须重新设置length
				}
			}
		}
	}

	/**
	 * Splitting on single spaces means values cannot contain spaces, and extra tokens are ignored.
	 * For example, "put a 1" inserts a→1 and returns "put key = a". Being synchronized on the
	 * class serializes access to the map across TCP threads.
	 */
	public synchronized static String process(String str) {
		String[] para = str.split(" ");
		String res = "";
		if(null != para[0]) {
		switch(para[0]) {
		case "put": if(para.length < 3) {res = "wrong parameter!";break;}
					operation.insert(para[1], para[2]);
					res = "put key = " + para[1];break;
		case "get": if(para.length < 2) {res = "wrong parameter!";break;}
					// A missing key yields "get val = null" through string concatenation.
					res = "get key = " + para[1] + " " + "get val = " + operation.get(para[1]);break;
		case "del": if(para.length < 2) {res = "wrong parameter!";break;}
					operation.delete(para[1]);
					res = "delete key = " + para[1];break;
		case "store": res = operation.store();break;
		default: res = "wrong parameter!";
		}
		}
		return res;
	}




	private static class ServerThread implements Runnable{
		private Socket client = null;
		public ServerThread(Socket client) {
			this.client = client;
			// The constructor starts the thread itself, so creating the object is enough to serve
			// the client.
			new Thread(this).start();
		}
		@Override
		public void run() {
			String str;
			try(Socket socket = client){
				PrintStream out = new PrintStream(client.getOutputStream());
				BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));
				boolean flag = true;
				while(flag){
					str = buf.readLine();
					// An empty line or end of stream ends the session after replying "No input".
					if(str == null || "".equals(str)){  
						out.println("No input");  
						flag = false;  
					}else{  
						out.println(process(str));  
					}  
				}
				out.close();  
				client.close();  
			}catch(IOException e){  
			}  
		}
	}


	private static class Operations{
		public void insert(String key,String val) {
			data.put(key, val);
		}
		public String get(String key) {
			return data.get(key);
		}
		public void delete(String key) {
			data.remove(key);
		}
		public String store() {
			String res = "";
			for(String key : data.keySet()) {
				// With an empty map the loop never runs and the result is "".
				res += "key:"+key + "-value:" + data.get(key) + "     ";
			}
			return res;
		}
	}


}
