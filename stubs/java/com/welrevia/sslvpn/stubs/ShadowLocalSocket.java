/*
 * Stand-in for Android's LocalSocket under Robolectric, whose own LocalSocket cannot connect
 * ("socket not created"): a Robolectric shadow over a real AF_UNIX stream socket in the
 * filesystem namespace, the way ServiceSSLVPN reaches minivpn's management socket. The JVM cannot
 * pass file descriptors over it, so none arrive and none are sent.
 */
package com.welrevia.sslvpn.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
	private SocketChannel mChannel;
	private InputStream mIn;
	private OutputStream mOut;

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		Path path = Paths.get(endpoint.getName());
		// A socket address holds about 100 bytes; a longer path is reached through a short link
		// to its folder.
		if (path.toString().length() > 100) {
			Path link = Files.createTempDirectory("sock").resolve("d");
			Files.createSymbolicLink(link, path.getParent());
			path = link.resolve(path.getFileName());
		}
		SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			channel.connect(UnixDomainSocketAddress.of(path));
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		mChannel = channel;
		// Reads and writes go straight to the channel, so a blocked read never holds up a write.
		mIn = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return mChannel.read(ByteBuffer.wrap(b, off, len));
			}
		};
		mOut = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
				while (buffer.hasRemaining())
					mChannel.write(buffer);
			}
		};
	}

	@Implementation
	protected boolean isConnected() {
		return mChannel != null && mChannel.isConnected();
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		if (mIn == null)
			throw new IOException("not connected");
		return mIn;
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (mOut == null)
			throw new IOException("not connected");
		return mOut;
	}

	@Implementation
	protected FileDescriptor[] getAncillaryFileDescriptors() {
		return null;
	}

	@Implementation
	protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
	}

	@Implementation
	protected void close() throws IOException {
		if (mChannel != null)
			mChannel.close();
	}
}
