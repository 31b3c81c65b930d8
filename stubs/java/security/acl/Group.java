/*
 * Stand-in for the JDK 8 interface java.security.acl.Group, removed from the JDK in Java 14.
 * PicketBox still uses it at run time; this file is compiled on its own and put on the boot
 * class path (-Xbootclasspath/a:) of the tests and of every run. Not part of the library.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
