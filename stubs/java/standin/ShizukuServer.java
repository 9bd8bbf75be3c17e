/*
 * Stand-in for the Shizuku server, the privileged app that runs commands for other apps on a
 * phone. It is not the real server: it reaches the app as the server does, through the app's
 * declared ShizukuProvider, and runs each command with this machine's shell, with the phone's
 * shell tools (stubs/bin) first on its PATH and the device's state in one folder.
 */
package standin;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;
import rikka.shizuku.ShizukuProvider;

/**
 * Starts one server at a time and hands its binder to the app through the app's provider;
 * attachApplication and requestPermission answer by calling back into the app, and newProcess
 * works only after requestPermission has granted the permission, running the command through
 * /bin/sh with three named pipes as its streams.
 */
public class ShizukuServer extends IShizukuService.Stub {
    /** The folder that holds the device's settings; the system property device.dir moves it. */
    public static final File DEVICE_DIR =
            new File(System.getProperty("device.dir", "target/device")).getAbsoluteFile();
    private static final File TOOLS = new File("stubs/bin").getAbsoluteFile();
    private static ShizukuServer running;

    private final List<DeathRecipient> deathRecipients = new ArrayList<>();
    private IShizukuApplication application;
    /**
     * One flag serves every caller, whereas the real server keeps the permission for each calling
     * uid.
     */
    private boolean granted;
    private boolean alive = true;

    /** Starts a server, in place of one already running, and hands its binder to the app. */
    public static ShizukuServer start(Context app) {
        if (running != null) {
            running.stop();
        }
        running = new ShizukuServer();
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(running));
        app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"),
                ShizukuProvider.METHOD_SEND_BINDER, null, extras);
        return running;
    }

    /** Stops the server: its binder no longer answers a ping, and the app hears of its death. */
    public void stop() {
        alive = false;
        for (DeathRecipient recipient : new ArrayList<>(deathRecipients)) {
            recipient.binderDied();
        }
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return deathRecipients.remove(recipient);
    }

    @Override
    public void attachApplication(IShizukuApplication application, String packageName) {
        this.application = application;
        Bundle reply = new Bundle();
        // The reply always names the shell uid and carries no SELinux context, whereas the real
        // server reports root's uid when it runs as root and also sends its SELinux context.
        reply.putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_UID, Process.SHELL_UID);
        reply.putInt(ShizukuApiConstants.ATTACH_REPLY_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putBoolean(ShizukuApiConstants.ATTACH_REPLY_PERMISSION_GRANTED, granted);
        try {
            application.bindApplication(reply);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stands for the person's "allow": grants the permission and tells the app. */
    @Override
    public void requestPermission(int requestCode) {
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        try {
            application.dispatchRequestPermissionResult(requestCode, result);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        if (!granted) {
            throw new SecurityException("Permission Denial: newProcess without the Shizuku permission");
        }
        try {
            return new RemoteProcess(cmd, env, dir);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A command run by this machine's shell; its stdin, stdout and stderr are named pipes. */
    static class RemoteProcess extends IRemoteProcess.Stub {
        private final java.lang.Process process;
        private final ParcelFileDescriptor stdin, stdout, stderr;

        RemoteProcess(String[] cmd, String[] env, String dir) throws IOException {
            File pipes = Files.createTempDirectory("shizuku").toFile();
            File in = new File(pipes, "in"), out = new File(pipes, "out"), err = new File(pipes, "err");
            run("mkfifo", in.getPath(), out.getPath(), err.getPath());
            List<String> command = new ArrayList<>(Arrays.asList("/bin/sh", "-c",
                    "exec \"$@\" <\"$0/in\" >\"$0/out\" 2>\"$0/err\"", pipes.getPath()));
            command.addAll(Arrays.asList(cmd));
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("PATH", TOOLS + ":" + System.getenv("PATH"));
            builder.environment().put("DEVICE_DIR", DEVICE_DIR.getPath());
            for (String variable : env == null ? new String[0] : env) {
                String[] pair = variable.split("=", 2);
                builder.environment().put(pair[0], pair[1]);
            }
            if (dir != null) {
                builder.directory(new File(dir));
            }
            process = builder.start();
            // Each open waits for the shell to open the other end, in the order it redirects them.
            stdin = ParcelFileDescriptor.open(in, ParcelFileDescriptor.MODE_WRITE_ONLY);
            stdout = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            stderr = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY);
            for (File pipe : new File[] {in, out, err, pipes}) {
                pipe.delete();
            }
        }

        private static void run(String... command) throws IOException {
            try {
                if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
                    throw new IOException("failed: " + String.join(" ", command));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }

        @Override
        public ParcelFileDescriptor getOutputStream() {
            return stdin;
        }

        @Override
        public ParcelFileDescriptor getInputStream() {
            return stdout;
        }

        @Override
        public ParcelFileDescriptor getErrorStream() {
            return stderr;
        }

        /** Like a binder call, the wait is not cut short by an interrupt of the calling thread. */
        @Override
        public int waitFor() {
            boolean interrupted = false;
            while (true) {
                try {
                    int exitCode = process.waitFor();
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                    return exitCode;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }

        @Override
        public void destroy() {
            process.destroy();
        }

        @Override
        public int exitValue() {
            // exitValue, alive and waitForTimeout all throw here, whereas the real remote process
            // answers them from the process it runs.
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public boolean alive() {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public boolean waitForTimeout(long timeout, String unit) {
            throw new UnsupportedOperationException("not in the stand-in");
        }
    }

    // The rest of the server's interface: nothing in the app calls it.

    @Override
    public int getVersion() {
        // Each method from here on throws UnsupportedOperationException, whereas the real server
        // implements them.
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public int getUid() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void attachUserService(android.os.IBinder binder, Bundle options) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException("not in the stand-in");
    }
}
