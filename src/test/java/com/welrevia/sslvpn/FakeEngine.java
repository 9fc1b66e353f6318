package com.welrevia.sslvpn;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The test's side of minivpn's management socket: it listens where ServiceSSLVPN looks for the
 * engine, so the service's own ThreadManagement talks to the test. No engine binary is in the
 * cache, so ThreadVPN fails to start one and the test plays its part.
 */
class FakeEngine implements AutoCloseable {
	private final ServerSocketChannel mServer;
	private final File mSocket;
	private final CompletableFuture<SocketChannel> mClient = new CompletableFuture<>();
	private BufferedReader mIn;
	final ServiceController<ServiceSSLVPN> service;

	FakeEngine(String profilePath) throws Exception {
		mSocket = new File(RuntimeEnvironment.getApplication().getCacheDir(), VpnConfig.MGMTSOCKET);
		Path link = Files.createTempDirectory("engine").resolve("d");
		Files.createSymbolicLink(link, mSocket.getParentFile().toPath());
		mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		mServer.bind(UnixDomainSocketAddress.of(link.resolve(mSocket.getName())));
		new Thread(() -> {
			try {
				// The service first knocks once to stop a stale engine, then connects for good.
				mServer.accept().close();
				mClient.complete(mServer.accept());
			} catch (IOException e) {
				mClient.completeExceptionally(e);
			}
		}).start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceSSLVPN.class);
		intent.putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".path", profilePath);
		service = Robolectric.buildService(ServiceSSLVPN.class, intent).create().startCommand(0, 1);
		mIn = new BufferedReader(new InputStreamReader(
				Channels.newInputStream(mClient.get(10, TimeUnit.SECONDS)), StandardCharsets.UTF_8));
	}

	void send(String text) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
		while (buffer.hasRemaining())
			mClient.join().write(buffer);
	}

	/** The next command that the app sends, or null when none comes within 10 seconds. */
	String read() throws Exception {
		CompletableFuture<String> line = CompletableFuture.supplyAsync(() -> {
			try {
				return mIn.readLine();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		return line.completeOnTimeout(null, 10, TimeUnit.SECONDS).get();
	}

	/** Releases the hold as the engine asks for it, and returns the app's three commands. */
	String hold() throws Exception {
		send(">HOLD:Waiting for hold release:0\n");
		return read() + "|" + read() + "|" + read();
	}

	@Override
	public void close() throws IOException {
		service.destroy();
		ServiceSSLVPN.mManager = null;
		mServer.close();
		mSocket.delete();
		if (mClient.isDone())
			mClient.join().close();
	}
}
