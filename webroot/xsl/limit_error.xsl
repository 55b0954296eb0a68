<?xml version="1.0" encoding="UTF-8"?>
<!-- webexecuter when the day's request limit (web.max.day.request.count / web_request_limit) is used up: the captcha
     (webexecuter?getcaptcha=1) must be typed in; a right code runs ResetLimit, which zeroes the day's count. error id=badCode: wrong code. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:template match="/data">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title>Превышено число запросов</title>
				<link rel="stylesheet" href="custom.css"/>
			</head>
			<body>
				<h3>Превышено число запросов за день</h3>
				<xsl:if test="error[@id='badCode']"><p class="error">Код введён неверно.</p></xsl:if>
				<p>Чтобы продолжить работу, введите код с картинки.</p>
				<form action="webexecuter" method="post">
					<input type="hidden" name="action" value="ResetLimit"/>
					<img src="webexecuter?getcaptcha=1&amp;rand={@rand}" alt="код"/><br/>
					<input type="text" name="captcha"/>
					<input type="submit" value="Продолжить"/>
				</form>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
