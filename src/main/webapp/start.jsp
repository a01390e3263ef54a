<%-- The start page: the target of the Controller's forward and of the Struts forward "start" --%>
<html>
<head><title>SAO Financial Reports</title></head>
<body>
<h1>SAO Financial Reports</h1>
<p>Authenticated user of the session: ${sessionScope.AUTHENTICATED_USER}</p>
<p>Authenticated user in the database: ${requestScope.userbean.user}</p>
</body>
</html>
