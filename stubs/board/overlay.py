"""Stand-in for the board: builds a java.home overlay whose lib/javax.usb.properties names the board stand-in
(com.samsung.artik.ide.board.standin.BoardUsbServices), so that javax.usb's UsbHostManager, which reads
${java.home}/lib/javax.usb.properties before the TizenRT bundle's own file, serves the stand-in board.

make_board_overlay(out_dir, state_file) returns the JVM arguments to add to the IDE's java command.
Attach/detach the board while the IDE runs: echo detached > STATE_FILE ; echo attached > STATE_FILE"""
import os
import shutil

SERVICES = 'com.samsung.artik.ide.board.standin.BoardUsbServices'


def make_board_overlay(out_dir, state_file, java_home=None):
    """out_dir: overlay folder (made anew); state_file: board state file (written "attached" if missing);
    java_home: the JDK the IDE runs on (default: the one of `java` on PATH)."""
    java_home = java_home or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('java'))))
    out_dir, state_file = os.path.abspath(out_dir), os.path.abspath(state_file)
    shutil.rmtree(out_dir, ignore_errors=True)
    os.makedirs(os.path.join(out_dir, 'lib'))
    for name in os.listdir(java_home):
        if name != 'lib':
            os.symlink(os.path.join(java_home, name), os.path.join(out_dir, name))
    for name in os.listdir(os.path.join(java_home, 'lib')):
        os.symlink(os.path.join(java_home, 'lib', name), os.path.join(out_dir, 'lib', name))
    with open(os.path.join(out_dir, 'lib', 'javax.usb.properties'), 'w') as f:
        f.write('javax.usb.services = %s\n' % SERVICES)
    if not os.path.exists(state_file):
        with open(state_file, 'w') as f:
            f.write('attached\n')
    return ['-Djava.home=' + out_dir, '-Dboard.state=' + state_file]


if __name__ == '__main__':
    import sys
    print(' '.join(make_board_overlay(*sys.argv[1:4])))
