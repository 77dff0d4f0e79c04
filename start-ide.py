#!/usr/bin/env python3
"""Starts the Eclipse IDE (org.eclipse.ui.ide.workbench) with the five ARTIK plug-ins and the stand-ins installed,
from the bundles that `./mvnw verify` collected in repository/target/repository/plugins, in the install layout
the plug-ins compute from the install location L: L/../../SDK, L/../../toolchains, L/../../tools/openocd/bin.
Needs $DISPLAY (e.g. `Xvfb :99 &`). Run `start-ide.py --help` for the settings."""
import argparse, glob, os, shutil, subprocess, sys, time

here = os.path.dirname(os.path.abspath(__file__))
ap = argparse.ArgumentParser(description=__doc__)
ap.add_argument('out', nargs='?', default=os.path.join(here, 'target', 'ide'), help='layout folder (kept between starts)')
ap.add_argument('--port', type=int, default=8765, help='port of the package-site stand-in on 127.0.0.1')
ap.add_argument('--offline', action='store_true', help='start no package-site stand-in')
ap.add_argument('--board', choices=['attached', 'detached', 'usb'], default='attached',
                help='board stand-in state at start, or "usb" for the real usb4java services')
ap.add_argument('--fresh', action='store_true', help='forget the workspace and the configuration (first start again)')
ap.add_argument('eclipse_args', nargs='*', help='extra arguments for Eclipse')
args = ap.parse_args()

out = os.path.abspath(args.out)
install = os.path.join(out, 'ide', 'eclipse')
if args.fresh:
    shutil.rmtree(out, ignore_errors=True)
plugins, cfgdir = os.path.join(install, 'plugins'), os.path.join(install, 'configuration')
for d in ('SDK', 'toolchains', 'tools/openocd/bin'):
    os.makedirs(os.path.join(out, d), exist_ok=True)
bindir = os.path.join(out, 'tools', 'openocd', 'bin')
shutil.copy(os.path.join(here, '004_tizenrt', 'tools', 'openocd', 'bin', 'command'), bindir)
if not os.path.lexists(os.path.join(bindir, 'openocd')):
    os.symlink(shutil.which('openocd') or '/usr/bin/openocd', os.path.join(bindir, 'openocd'))

# the bundles, and a configuration that keeps its preferences (.settings) but not the framework's cache
shutil.rmtree(plugins, ignore_errors=True)
shutil.copytree(os.path.join(here, 'repository', 'target', 'repository', 'plugins'), plugins)
os.makedirs(cfgdir, exist_ok=True)
for cache in ('org.eclipse.osgi', 'org.eclipse.core.runtime', 'org.eclipse.equinox.app'):
    shutil.rmtree(os.path.join(cfgdir, cache), ignore_errors=True)
start = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@4:start'}
fw = launcher = None; bundles = []
for jar in sorted(glob.glob(os.path.join(plugins, '*'))):
    bsn = os.path.basename(jar).rsplit('_', 1)[0]
    if bsn == 'org.eclipse.osgi': fw = jar; continue
    if bsn == 'org.eclipse.equinox.launcher': launcher = jar; continue
    if bsn == 'com.samsung.artik.ide.board.standin' and args.board == 'usb': continue
    bundles.append('reference:file:%s%s' % (jar, start.get(bsn, '')))
with open(os.path.join(cfgdir, 'config.ini'), 'w') as f:
    f.write('osgi.framework=file:%s\n' % fw)
    f.write('osgi.bundles=%s\n' % ','.join(bundles))
    f.write('osgi.bundles.defaultStartLevel=4\n')
    f.write('eclipse.application=org.eclipse.ui.ide.workbench\n')

jvm = []; server = None
# Eclipse's own proxy settings (org.eclipse.core.net) overwrite http(s).proxyHost/Port: give it the same values
net = os.path.join(cfgdir, '.settings', 'org.eclipse.core.net.prefs')
os.makedirs(os.path.dirname(net), exist_ok=True)
with open(net, 'w') as f:
    f.write('eclipse.preferences.version=1\nsystemProxiesEnabled=false\nproxiesEnabled=%s\n'
            'proxyData/HTTP/host=127.0.0.1\nproxyData/HTTP/port=%d\nproxyData/HTTP/hasAuth=false\n'
            'proxyData/HTTPS/host=127.0.0.1\nproxyData/HTTPS/port=%d\nproxyData/HTTPS/hasAuth=false\n'
            % (str(not args.offline).lower(), args.port, args.port))
if not args.offline:
    server = subprocess.Popen([sys.executable, os.path.join(here, 'stubs', 'package-site', 'server.py'),
                               '--port', str(args.port)])
    time.sleep(1)
    jvm += ['-Dhttp.proxyHost=127.0.0.1', '-Dhttp.proxyPort=%d' % args.port,
            '-Dhttps.proxyHost=127.0.0.1', '-Dhttps.proxyPort=%d' % args.port,
            '-Djavax.net.ssl.trustStore=' + os.path.join(here, 'stubs', 'package-site', 'tls', 'trust.p12'),
            '-Djavax.net.ssl.trustStorePassword=changeit']
if args.board != 'usb':
    sys.path.insert(0, os.path.join(here, 'stubs', 'board'))
    import overlay
    state = os.path.join(out, 'board')
    with open(state, 'w') as f:
        f.write(args.board + '\n')
    jvm += overlay.make_board_overlay(os.path.join(out, 'jre'), state)
    print('board stand-in: write "attached" or "detached" into %s' % state)

arch = 'aarch64' if os.uname().machine == 'aarch64' else 'x86_64'
cmd = ['java', '-Dosgi.os=linux', '-Dosgi.ws=gtk', '-Dosgi.arch=' + arch, '-Dosgi.install.area=file:%s/' % install,
       '-Dswt.library.path=' + os.path.join(out, 'swt-natives')] + jvm + [
       '-jar', launcher, '-configuration', 'file:' + cfgdir, '-data', os.path.join(out, 'workspace'),
       '-clean', '-consoleLog'] + args.eclipse_args
print(' '.join(cmd)); sys.stdout.flush()
try:
    rc = subprocess.call(cmd)
finally:
    if server:
        server.terminate()
sys.exit(rc)
