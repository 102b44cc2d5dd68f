/*
 * Stand-in for the BungeeCord proxy, not the proxy: a player or the console, made with
 * java.lang.reflect.Proxy. It keeps and prints the messages it receives.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;

/**
 * Any method besides those named in the switch throws UnsupportedOperationException, unlike a real
 * BungeeCord player or console, and messages are only stored and printed, never sent to a client.
 */
public class Sender implements InvocationHandler {

    public final List<String> messages = new CopyOnWriteArrayList<>();

    private final String name;
    // null for the console, which holds every permission
    private final Collection<String> permissions;

    private Sender(String name, Collection<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public static <T> T create(Class<T> type, String name, Collection<String> permissions) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Sender(name, permissions)));
    }

    public static Sender of(Object sender) {
        return (Sender) Proxy.getInvocationHandler(sender);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName":
            case "toString":
                return name;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "hasPermission":
                return permissions == null || permissions.contains(args[0]);
            case "sendMessage":
            case "sendMessages":
                for (Object message : args[0] instanceof Object[] ? (Object[]) args[0] : args) {
                    receive(message);
                }
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private void receive(Object message) {
        String text = String.valueOf(message);
        if (message instanceof BaseComponent) {
            BaseComponent component = (BaseComponent) message;
            text = component.toPlainText();
            if (component.getClickEvent() != null) {
                text += " [click: " + component.getClickEvent().getValue() + "]";
            }
        }
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }
}
