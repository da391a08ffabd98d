/*
 * Runs a blocking accept loop on TCP port 943 that answers cross-domain socket policy requests.
 * For each connection it reads the first request line and, if it matches `<POLICY-FILE-REQUEST/>`
 * in any letter case, writes a fixed XML policy and closes the socket. The policy lets any domain
 * open TCP sockets to ports 4502–4506. Errors on one connection are logged and the loop moves on
 * to the next client.
 */
package com.quatalor.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyServer extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(PolicyServer.class);
	
	// Serves the cross-domain access policy to socket clients that request it
	@Override
	public void run(){
		try{
			// The port is bound once; if binding fails, the outer catch logs the error and the
			// thread ends.
			ServerSocket ss = new ServerSocket(943);
			String policy = null;
			policy = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+ 
					"<access-policy>\n"+
					"\t<cross-domain-access>\n"+
					"\t\t<policy>\n" +
					" \t\t\t<allow-from>\n"+
					"\t\t\t\t<domain uri=\"*\"/>\n"+
					"\t\t\t</allow-from>\n"+
					"\t\t\t<grant-to>\n"+
					"\t\t\t\t<socket-resource port=\"4502-4506\" protocol=\"tcp\"/>\n"+
					"\t\t\t</grant-to>\n"+
					"\t\t</policy>\n"+
					"\t</cross-domain-access>\n"+
					"</access-policy>";
			Socket s = null;
			
			while(true){
				try{
					s = ss.accept();
					// The 10-second read timeout stops a silent client from holding the
					// single-threaded loop; the timeout exception is logged and the finally block
					// closes the socket.
					s.setSoTimeout(10000);
					InputStream is = s.getInputStream();
					BufferedInputStream r = new BufferedInputStream(is, 1024*1000);
					byte data[] = new byte[128];
					// One read fills at most 128 bytes; any bytes left unfilled stay zero, and
					// readLine treats a zero as the end of the request.
					r.read(data, 0, 128);
					String req = readLine(data);
					// Upper-casing the request makes the match case-insensitive, so
					// "<policy-file-request/>" is answered too.
					if("<POLICY-FILE-REQUEST/>".equals(req.toUpperCase())){
						try(BufferedOutputStream b=new BufferedOutputStream(s.getOutputStream())){
							try(ByteArrayOutputStream baos=new ByteArrayOutputStream()){
								baos.write(policy.getBytes(StandardCharsets.UTF_8));
								baos.flush();
								b.write(baos.toByteArray());
								b.flush();
								}catch(Exception e){
									throw e;
									}
							}catch(Exception e){throw e;}
						s.close();
						// Setting s to null after closing keeps the finally block from closing the
						// socket a second time.
						s=null;
						}
					}catch(Exception e){
						logger.error(">> Policy server exception " + e.getMessage(), e);
						continue;
						}finally{
							if(s!=null){
								try{s.close();}catch(Exception ce){logger.error(">> Policy server exception " + ce.getMessage(), ce);}
								s=null;
								}
							}
				}
		}catch(Exception e){
			logger.error(">> Policy server exception " + e.getMessage(), e);
			}
		}
	// Returns the text up to the first NUL or carriage return
	public String readLine(final byte []buff){
		int size = 0;
		int n = 0;
		while(n<buff.length&&buff[n]!=0&&buff[n]!='\r'){size++; n++;};
		return new String(buff, 0, size);
		}
	}
