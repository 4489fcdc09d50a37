package com.fensaro.services.communication.filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fensaro.services.communication.filetransfer.exceptions.ConnectionException;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.root.RootedFileSystem;
import org.apache.sshd.common.file.root.RootedFileSystemProvider;
import org.apache.sshd.common.file.root.RootedPath;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SFTP against Apache MINA SSHD on 127.0.0.1 (password login, rooted
 * in a temporary folder, sessions starting in /home/tester), its host key in
 * the known_hosts of a temporary user.home.
 */
class SftpFileTransferTest implements FileTransferConstants {

	@TempDir
	Path temp;

	Path root;

	Path remoteHome;

	Path local;

	SshServer sshd;

	String url;

	FileTransfer ft;

	@BeforeEach
	void start() throws Exception {
		root = Files.createDirectory(temp.resolve("root"));
		// remoteHome has to exist because each session's default directory points to it.
		remoteHome = Files.createDirectories(root.resolve("home/tester"));
		local = Files.createDirectory(temp.resolve("local"));
		// home is temp/home, the parent of .ssh, and later becomes user.home.
		Path home = Files.createDirectories(temp.resolve("home/.ssh")).getParent();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated into temp/hostkey and loaded again below to write known_hosts.
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(temp.resolve("hostkey"));
		sshd.setKeyPairProvider(hostKey);
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("secret"));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The factory is overridden only to return a RootedFileSystem whose default directory is
		// /home/tester instead of the root.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root) {
			@Override
			public FileSystem createFileSystem(SessionContext session) throws IOException {
				return new RootedFileSystem(new RootedFileSystemProvider(), root, Map.of()) {
					@Override
					public RootedPath getDefaultDir() {
						return getPath("/home/tester");
					}
				};
			}
		});
		sshd.start();
		url = "sftp://127.0.0.1:" + sshd.getPort() + "/";
		String key = PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic());
		// The [host]:port form is the known_hosts entry for a server on a non-default port.
		Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " " + key + "\n");
		// user.home is set before the FileTransfer is created, so this known_hosts is in place for
		// it.
		System.setProperty("user.home", home.toString());
		ft = FileTransfer.getInstance(PROTOCOL_SFTP);
		Files.write(local.resolve("a.txt"), new byte[300]);
		Files.write(local.resolve("b.txt"), new byte[500]);
	}

	@AfterEach
	void stop() throws Exception {
		sshd.stop();
	}

	@Test
	void session() throws Exception {
		// On an open connection, relative paths resolve against /home/tester.
		ft.openConnection(url, "tester", "secret");
		assertTrue(ft.makeDir("dir"));
		assertTrue(ft.makeDir("d"));
		assertTrue(ft.removeDir("d"));
		ft.chdir("dir");
		ft.upload(local.toString(), "a.txt", "a.txt");
		// With "." as the remote directory, the array form uploads into the current directory,
		// dir.
		ft.upload(".", new String[] { local.toString() }, new String[] { "b.txt" }, new String[] { "b.txt" });
		ft.chdir("..");
		Path down = Files.createDirectory(temp.resolve("down"));
		ft.download("dir/a.txt", down.toString());
		ft.download("dir", new String[] { "a.txt", "b.txt" }, down.toString(), null);
		assertEquals(300, Files.size(down.resolve("a.txt")));
		assertEquals(500, Files.size(down.resolve("b.txt")));
		assertEquals(500, ft.getSize("dir/b.txt"));
		// The file was just written, so only its year is compared.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), ft.getTimestamp("dir/b.txt").get(Calendar.YEAR));
		assertTrue(ft.rename("dir/b.txt", "dir/c.txt"));
		FTFile[] listing = ft.list("dir");
		// Listing order isn't fixed, so it is sorted by name; then "." comes first and c.txt
		// fourth, which the index checks rely on.
		Arrays.sort(listing, (x, y) -> x.getName().compareTo(y.getName()));
		assertEquals(Arrays.asList(".", "..", "a.txt", "c.txt"),
				Arrays.stream(listing).map(FTFile::getName).toList());
		assertEquals(500, listing[3].getSize());
		assertEquals(FILE_TYPE, listing[3].getType());
		assertEquals(DIRECTORY_TYPE, listing[0].getType());
		assertTrue(ft.deleteFile("dir/a.txt"));
		assertTrue(ft.deleteFile("dir/c.txt"));
		assertTrue(ft.makeDirs("e/f"));
		assertTrue(Files.isDirectory(remoteHome.resolve("e/f")));
		assertTrue(ft.removeDir("e/f"));
		assertTrue(ft.removeDir("dir"));
		ft.closeConnection();
		// The on-disk check confirms that removeDir("dir") took effect after its files were
		// deleted.
		assertFalse(Files.exists(remoteHome.resolve("dir")));
	}

	@Test
	void onDemandByUrl() throws Exception {
		// Without openConnection, each URL call connects on demand with the credentials set here.
		ft.setLogin("tester", "secret");
		// A URL path counts from the root, so od is created next to home, not under remoteHome.
		assertTrue(ft.makeDir(url + "od"));
		ft.upload(url + "od", local.toString(), "a.txt", "a.txt");
		assertEquals(300, ft.getSize(url + "od/a.txt"));
		Path down = Files.createDirectory(temp.resolve("down"));
		ft.download(url + "od/a.txt", down.toString());
		assertArrayEquals(new byte[300], Files.readAllBytes(down.resolve("a.txt")));
		// Three entries: ".", ".." and a.txt.
		assertEquals(3, ft.list(url + "od").length);
		assertTrue(ft.deleteFile(url + "od/a.txt"));
		assertTrue(ft.removeDir(url + "od"));
		// The path home/tester reaches the session home, as the remoteHome check after makeDirs
		// confirms.
		assertTrue(ft.makeDir(url + "home/tester/new"));
		assertTrue(ft.removeDir(url + "home/tester/new"));
		assertTrue(ft.makeDirs(url + "home/tester/n1/n2"));
		assertTrue(Files.isDirectory(remoteHome.resolve("n1/n2")));
	}

	@Test
	void unknownHostKeyAndWrongPasswordAreRefused() throws Exception {
		// A wrong password is expected as ConnectionException.
		assertThrows(ConnectionException.class, () -> ft.openConnection(url, "tester", "wrong"));
		// An empty known_hosts makes the host key unknown, and a new instance is then expected to
		// refuse the host.
		Files.writeString(Path.of(System.getProperty("user.home"), ".ssh/known_hosts"), "");
		FileTransfer unknownHost = FileTransfer.getInstance(PROTOCOL_SFTP);
		assertThrows(ConnectionException.class, () -> unknownHost.openConnection(url, "tester", "secret"));
	}

	@Test
	void goesThroughHttpProxy() throws Exception {
		try (ProxyTestServer proxy = new ProxyTestServer("puser", "ppass")) {
			// The proxy requires puser/ppass; no domain is given.
			ft.setProxy("127.0.0.1", proxy.port, "puser", "ppass", null);
			ft.openConnection(url, "tester", "secret");
			ft.upload(local.toString(), "a.txt", "a.txt");
			ft.closeConnection();
			assertEquals(300, Files.size(remoteHome.resolve("a.txt")));
			// The single CONNECT to the SSH port, sent as HTTP/1.0, shows that the session was
			// tunnelled through the proxy.
			assertEquals(List.of("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.0"), proxy.served);
		}
	}
}
