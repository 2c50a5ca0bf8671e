# Sourced by .ci/run: installs and starts Debian's MariaDB server on this machine and exports the
# settings the MySQL tests of the preference store read.
export DEBIAN_FRONTEND=noninteractive
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq && apt-get install -y -qq mariadb-server >/dev/null
fi
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
mariadb-admin ping >/dev/null 2>&1 || (mysqld_safe --user=mysql >/dev/null 2>&1 &)
for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb-admin ping
mariadb -e "CREATE DATABASE IF NOT EXISTS axodisplay_test; CREATE USER IF NOT EXISTS 'axodisplay'@'localhost' IDENTIFIED BY 'axodisplay'; CREATE USER IF NOT EXISTS 'axodisplay'@'127.0.0.1' IDENTIFIED BY 'axodisplay'; GRANT ALL ON axodisplay_test.* TO 'axodisplay'@'localhost'; GRANT ALL ON axodisplay_test.* TO 'axodisplay'@'127.0.0.1';"
export AXODISPLAY_TEST_MYSQL_URL=jdbc:mariadb://127.0.0.1:3306/axodisplay_test AXODISPLAY_TEST_MYSQL_USER=axodisplay AXODISPLAY_TEST_MYSQL_PASSWORD=axodisplay
