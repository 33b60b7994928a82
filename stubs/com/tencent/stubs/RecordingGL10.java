/*
 * Records each GL10 call made on gl()'s proxy into a synchronized list that count and named read;
 * nothing is drawn.
 */
package com.tencent.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the device's OpenGL ES renderer, not a renderer: a GL10 that draws nothing and
 * records each call (name and arguments) so that tests can see what the library asked for. Texture
 * names are handed out in sequence.
 */
public final class RecordingGL10 implements InvocationHandler {

    /** One recorded call. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private int nextTexture = 1;

    public static RecordingGL10 create() {
        return new RecordingGL10();
    }

    public GL10 gl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
    }

    public int count(String name) {
        int n = 0;
        synchronized (calls) {
            for (Call c : calls) {
                if (c.name.equals(name)) {
                    n++;
                }
            }
        }
        return n;
    }

    public List<Call> named(String name) {
        List<Call> found = new ArrayList<Call>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.name.equals(name)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL10";
        }
        calls.add(new Call(method.getName(), args));
        if (method.getName().equals("glGenTextures")) {
            int n = (Integer) args[0];
            for (int i = 0; i < n; i++) {
                if (args[1] instanceof int[]) {
                    ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
                } else {
                    ((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, nextTexture++);
                }
            }
        }
        // glGetError always answers 0 and glGetString null, whereas a real GL10 reports errors and
        // returns its vendor, version and extension strings.
        Class<?> r = method.getReturnType();
        if (r == int.class) {
            return 0;
        } else if (r == boolean.class) {
            return false;
        }
        return null;
    }
}
